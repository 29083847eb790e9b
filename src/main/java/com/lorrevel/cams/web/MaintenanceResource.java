/*
 * Deletes old notifications and system events in batches, started by a GET or by a timer task.
 * Each pass opens a database session, deletes records older than the configured number of days in
 * both tables, and, if the combined count reaches the batch size, schedules another pass five
 * minutes later on the shared timer. Passes repeat until one deletes fewer rows than the batch
 * size. Any exception is logged as a warning, not rethrown.
 */
package com.lorrevel.cams.web;

import com.lorrevel.cams.db.DatabaseSessionModule;
import com.lorrevel.cams.db.NotificationsAccess;
import com.lorrevel.cams.db.SystemEventAccess;
import com.lorrevel.cams.util.EdgeVisServerSettings;
import com.lorrevel.utils.rest.filters.RequiresPermission;
import com.lorrevel.utils.security.JWTPermission;
import com.evs.utils.logger.Slf4jLoggerManager;

import dagger.ObjectGraph;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("maintenance")
public class MaintenanceResource 
{
	/**
	 * Filled by Jersey from the settings supplier bound in CamsApplication.
	 */
	@Context private EdgeVisServerSettings edgeVisServerSettings;
	/**
	 * The application-wide daemon timer, shared by every instance of this resource.
	 */
	@Context private Timer deleteOldEntriesTimer;
	
	private final ObjectGraph deps;

	@Inject
	public MaintenanceResource(ObjectGraph deps)
	{
		this.deps = deps;
	}

	/**
	 * Attempt to clean up the database by deleting old notifications and system events.
	 */
	@GET
	@Path("cleandatabase")
	@RequiresPermission( JWTPermission.CLEAN_OLD_DB_RECORDS )
	public Response cleanDatabase( Map settings )
	{
		// Runs the first pass on the request thread, so the response waits for it. Later passes
		// run on the timer thread.
		deleteOldEntries();
		return Response.ok().build();
	}
	
	private class DeleteOldEntriesTimer extends TimerTask
	{
		@Override
		public void run() 
		{
			// Runs on the timer thread and keeps this resource instance alive until the task
			// finishes.
			deleteOldEntries();
		}
	}
	
	private void deleteOldEntries()
	{		
		// try-with-resources closes the session when the pass ends, even after an error.
		try ( DatabaseSessionModule dbmodule = deps.get( DatabaseSessionModule.class ) )
		{
			// Both child graphs are built with the same session module, so both access objects use
			// the one session.
			NotificationsAccess notifications = deps.plus( dbmodule ).get( NotificationsAccess.class );
			SystemEventAccess systemEventAccess = deps.plus( dbmodule ).get( SystemEventAccess.class );
		
			int daysToKeep = edgeVisServerSettings.getEventsDbDaysRecord();
			int rowsToDelete = edgeVisServerSettings.getEventsDbDaysRecordBatch();
			
			// Each table gets the full limit on its own, then the counts are added. With a batch
			// of 1000, deleting 600 and 500 gives 1100, which schedules another pass; deleting 400
			// and 300 gives 700, which stops.
			int rowsDeleted = notifications.deleteOldRecords( daysToKeep, rowsToDelete );
			rowsDeleted += systemEventAccess.deleteOldRecords( daysToKeep, rowsToDelete );
			
			if ( rowsDeleted >= rowsToDelete )
			{
				Slf4jLoggerManager.getSystemLogger().info( "The system successfully deleted " + rowsDeleted + 
						" system events and notification entries. An earlier maintenance action will take place to delete the rest." );
				
				// Five minutes is 300000 ms. A new task is made each time because a TimerTask
				// cannot be scheduled twice.
				deleteOldEntriesTimer.schedule( new DeleteOldEntriesTimer(), 
						TimeUnit.MILLISECONDS.convert( 5, TimeUnit.MINUTES ) );
			}
		}
		catch ( Exception e )
		{
			Slf4jLoggerManager.getSystemLogger().warn("There was an error deleting old system events and notification entries. Please report this if the problem continues.", e);
		}
	}
}
