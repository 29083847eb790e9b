/*
 * Mutable holder for server settings, built either from explicit values or from a map of
 * upper-case keys. MaintenanceResource reads the two event fields to decide how many days of
 * records to keep and how many rows each cleanup pass may delete.
 */
package com.lorrevel.cams.util;

import java.util.Map;
import java.util.UUID;

public class EdgeVisServerSettings 
{
	private String server;
    private String serverUrl;
    /**
     * Days of notifications and system events kept before cleanup deletes them.
     */
    private int eventsDbDaysRecord;
    /**
     * Row limit handed to each table's deletion in one cleanup pass. A pass that reaches it
     * schedules another.
     */
    private int eventsDbDaysRecordBatch;
    private UUID serverUuid;
    private String launchUrl;
    
    /**
     * The parameter order differs from the field order: launchUrl comes before the two ints.
     */
    public EdgeVisServerSettings( String serverName, UUID serverUuid, String serverUrl, String launchUrl, int eventsDbDaysRecord,
    		int eventsDbDaysRecordBatch )
    {
    	this.server = serverName;
    	this.serverUuid = serverUuid;
    	this.serverUrl = serverUrl;
    	this.eventsDbDaysRecord = eventsDbDaysRecord;
    	this.eventsDbDaysRecordBatch = eventsDbDaysRecordBatch;
    	this.launchUrl = launchUrl;
    }
    
    /**
     * Every key read here must be present, or toString throws a NullPointerException.
     */
    public EdgeVisServerSettings( Map serverSettings )
    {
    	this.server = serverSettings.get( "SERVER_NAME" ).toString();
    	this.serverUrl = serverSettings.get( "SERVER_URL" ).toString();
    	// Parsing goes through toString, so the value 30 and the string "30" both give 30.
    	// Non-numeric text throws NumberFormatException.
    	this.eventsDbDaysRecord = Integer.valueOf( serverSettings.get( "EVENTS_DB_DAYS_RECORD" ).toString() );
    	this.eventsDbDaysRecordBatch = Integer.valueOf( serverSettings.get( "EVENTS_DB_DAYS_RECORD_BATCH" ).toString() );
    	this.launchUrl = serverSettings.get( "LAUNCH_URL" ).toString();
    }
    
    public String getServerUrl() 
    {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) 
	{
		this.serverUrl = serverUrl;
	}
	
	public String getServer()
	{
		return server;
	}
	
	public void setServer( String server )
	{
		this.server = server;
	}

	public int getEventsDbDaysRecord() 
	{
		return eventsDbDaysRecord;
	}

	public void setEventsDbDaysRecord(int eventsDbDaysRecord) 
	{
		this.eventsDbDaysRecord = eventsDbDaysRecord;
	}

	public int getEventsDbDaysRecordBatch() 
	{
		return eventsDbDaysRecordBatch;
	}

	public void setEventsDbDaysRecordBatch(int eventsDbDaysRecordBatch) 
	{
		this.eventsDbDaysRecordBatch = eventsDbDaysRecordBatch;
	}

	public String getLaunchUrl() 
	{
		return launchUrl;
	}

	public UUID getServerUuid()
	{
		return serverUuid;
	}
	
	public void setServerUuid(UUID serverUuid)
	{
		this.serverUuid = serverUuid;
	}	
}
