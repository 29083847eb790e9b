package com.lorrevel.cams.db;

import com.lorrevel.cams.db.entity.SystemEvent;
import com.lorrevel.cams.db.entity.SystemEventMatchEvent;
import com.lorrevel.cams.db.entity.SystemEventMatchEvent_;
import com.lorrevel.cams.db.entity.SystemEvent_;
import com.evs.utils.logger.Slf4jLoggerManager;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Root;

import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * A class for register/update/retrieve System Events from SQL
 */
@RequestScoped
public class SystemEventAccess extends DatabaseAccess {

  /**
   * CTor
   *
   * @param entityManager The entity manager
   */
  @Inject
  public SystemEventAccess(EntityManager entityManager) {
    // Request scoped, so one instance serves one request.
    super(entityManager);
  }

  /**
   * Gets an event by its ID
   */
  public SystemEvent get(long id) {
    return entityManager.find(SystemEvent.class, id);
  }


  /**
   * @param event
   *          The event to add to the database
   */
  public void add(SystemEvent event) {
    doTransaction(() -> {
      entityManager.persist(event);
      entityManager.flush();
    });
  }

  /**
   * Add SystemEventMatchEvent entity
   * @param match_event
   */
  public void add(SystemEventMatchEvent match_event) {
    doTransaction(() -> {
      entityManager.persist(match_event);
      entityManager.flush();
    });
  }

  /**
   * Updates state of SystemEvent
   * @param event
   */
  public void update(SystemEvent event) {
    // Only the state is copied from the given event. An unknown id is ignored without any error.
    SystemEvent existingEvent = entityManager.find(SystemEvent.class, event.getId());
    if (existingEvent != null) {
      existingEvent.setState(event.getState());
      doTransaction(() -> {
        entityManager.merge(existingEvent);
        entityManager.persist(existingEvent);
      });
    }
  }

  /**
   * Get all event matches for given rule
   * @param rule_id
   * @param start
   * @param end
   * @return the distinct matches within the time range, ordered by time
   */
  @SuppressWarnings("unchecked")
  public List<SystemEventMatchEvent> getMatches(String rule_id, long start, long end) {
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<SystemEventMatchEvent> query =  cb.createQuery(SystemEventMatchEvent.class);

    Root<SystemEventMatchEvent> matches = query.from(SystemEventMatchEvent.class);
    // Values are bound as named parameters. BETWEEN includes both start and end.
    TypedQuery<SystemEventMatchEvent> q = entityManager.createQuery(
        query.select(matches)
            .distinct(true)
            .where(
                cb.and(
                    cb.between(matches.get(SystemEventMatchEvent_.time),
                        cb.parameter(Long.class, "start"),
                        cb.parameter(Long.class, "end")),
                    cb.equal(matches.get(SystemEventMatchEvent_.ruleId),
                        cb.parameter(String.class, "ruleId"))
                )
            )
            .orderBy(cb.asc(matches.get(SystemEventMatchEvent_.time)))
    )
        .setParameter("start", start)
        .setParameter("end", end)
        .setParameter("ruleId", rule_id);

    return q.getResultList();
  }

  /**
   * Get all system events in received state
   * @return the system events in received state
   */
  public List<SystemEvent> getReceivedSystemEvents(){
    CriteriaBuilder cb = entityManager.getCriteriaBuilder();
    CriteriaQuery<SystemEvent> query =  cb.createQuery(SystemEvent.class);

    Root<SystemEvent> matches = query.from(SystemEvent.class);

    Path<String> state_attr = matches.get(SystemEvent_.state);

    // The state must equal this literal exactly.
    TypedQuery<SystemEvent> q = entityManager.createQuery(
        query.select(matches)
            .where(cb.equal(state_attr, "STATE_RECEIVED"))
    );
    return q.getResultList();
  }


  /**
   * Deletes up to the given number of records older than the given number of days.
   * @param days
   * @param rowsToDelete
   * @return Number of records deleted, or 0 on error
   */
  public int deleteOldRecords(int days, int rowsToDelete) {

    // Any exception, including one from the transaction, is logged and 0 is returned. So 0 means
    // either nothing was old enough or the delete failed.
    try {

      // AtomicInteger carries the count out of the lambda, which can only capture effectively
      // final locals.
      AtomicInteger records = new AtomicInteger(0);
      doTransaction(() -> records.set(_deleteOldRecords(days, rowsToDelete)));
      return records.get();

    } catch (Exception e) {

      Slf4jLoggerManager.getSystemLogger().warn(
          "There was an error deleting old encoder events and access log entries "
          +
          "from the database. A new maintenance action has been scheduled. Please "
          +
          "report this if the problem continues.");

      return 0;

    }
  }

  private int _deleteOldRecords(int days, int rowsToDelete) {

    Query selectOldRecordsQuery = entityManager.createNamedQuery("SystemEvent.selectOldRecords");

    // The cutoff is worked out in the default time zone. Example: days = 30 gives 30 days before
    // now.
    LocalDateTime deleteDateTime = LocalDateTime.now().minusDays(days);

    // the cutoff is passed to the select query as epoch milliseconds
    selectOldRecordsQuery.setParameter("delete_time", Timestamp.valueOf(deleteDateTime).getTime());
    // Limits one call to at most rowsToDelete records, so large backlogs are removed over several
    // calls.
    selectOldRecordsQuery.setMaxResults(rowsToDelete);

    // The named select returns one column, so each row is the Long id itself.
    @SuppressWarnings("unchecked")
    List<Long> oldRecordIds = selectOldRecordsQuery.getResultList();

    // The delete is skipped when no ids were found, so it never runs with an empty id list.
    if (oldRecordIds.size() > 0) {
      Query deleteOldRecordsQuery = entityManager.createNamedQuery("SystemEvent.deleteOldRecords");
      deleteOldRecordsQuery.setParameter("ids", oldRecordIds);
      // Returns the row count reported by the delete.
      return deleteOldRecordsQuery.executeUpdate();
    }
    return 0;
  }
}
