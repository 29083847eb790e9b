/*
 * Reads and changes CAMSNotification rows through a JPA EntityManager that is passed to
 * DatabaseAccess. Searches turn an operation name and JSON operands into a CriteriaBuilder
 * predicate through a static map of reflected methods, which every constructor call refills. Paged
 * reads first fetch at most pageSize + 1 ids with one of several named queries and then load the
 * matching entities in one query. Writes go through doTransaction, including state changes that
 * record a change set and bulk state updates made in batches of 250 that report each batch to a
 * listener. Old rows can also be deleted by age, with a cap on how many go at once.
 */
package com.lorrevel.cams.db;

import com.lorrevel.cams.db.entity.Attachment;
import com.lorrevel.cams.db.entity.CAMSNotification;
import com.lorrevel.cams.db.entity.CAMSNotificationChangeSet;
import com.lorrevel.cams.db.entity.CAMSNotification_;
import com.lorrevel.cams.db.entity.Contact;
import com.lorrevel.cams.db.entity.Contact_;
import com.lorrevel.cams.web.dto.BulkStateUpdate;
import com.lorrevel.cams.web.dto.ContactNotifications;
import com.lorrevel.cams.web.dto.NotificationByState;
import com.lorrevel.cams.web.dto.NotificationSummary;
import com.evs.utils.logger.Slf4jLoggerManager;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.Lob;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;
import javax.persistence.criteria.SetJoin;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationsAccess extends DatabaseAccess {

    /**
     * Static and shared by all instances; each constructor puts the same seven keys again, so a
     * later instance overwrites the entries with the same methods. getPredicate matches keys by
     * exact, case-sensitive name.
     */
    public static Map<String, Method> PREDICATES_LOOKUP = new HashMap<>();
    private final Logger log;

    @Inject
    public NotificationsAccess(EntityManager em) {
        super(em);
        try {
            // getMethod needs the exact parameter types, so this picks the (Expression,
            // Comparable) overload rather than (Expression, Expression); operands must therefore
            // be plain values. If one lookup throws, the puts after it in this block are skipped.
            PREDICATES_LOOKUP.put("greaterThan", CriteriaBuilder.class.getMethod("greaterThan", Expression.class, Comparable.class));
            PREDICATES_LOOKUP.put("greaterThanOrEqualTo", CriteriaBuilder.class.getMethod("greaterThanOrEqualTo", Expression.class, Comparable.class));
            PREDICATES_LOOKUP.put("lessThan", CriteriaBuilder.class.getMethod("lessThan", Expression.class, Comparable.class));
            PREDICATES_LOOKUP.put("lessThanOrEqualTo", CriteriaBuilder.class.getMethod("lessThanOrEqualTo", Expression.class, Comparable.class));
            // equal takes Object, so a JSON operand of any type is accepted for it.
            PREDICATES_LOOKUP.put("equal", CriteriaBuilder.class.getMethod("equal", Expression.class, Object.class));
            PREDICATES_LOOKUP.put("between", CriteriaBuilder.class.getMethod("between", Expression.class, Comparable.class, Comparable.class));
            // like is registered only with a String pattern, so a non-String operand makes the
            // reflective call throw IllegalArgumentException.
            PREDICATES_LOOKUP.put("like", CriteriaBuilder.class.getMethod("like", Expression.class, String.class));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        log = LoggerFactory.getLogger(NotificationsAccess.class);
    }

    public CAMSNotification get(long id) {
        return entityManager.find(CAMSNotification.class, id);
    }

    /**
     * Only the state of new_notification is used. A null return means nothing was written: the id
     * is unknown, or the new state is null or equal to the current one. The change set is built
     * before the transaction, so it captures the old state.
     */
    public CAMSNotificationChangeSet update(long notificationId, CAMSNotification new_notification, String principal) {
        CAMSNotification current_notification = entityManager.find(CAMSNotification.class, notificationId);
        if (current_notification == null)
            return null;

        if (new_notification.getState() == null || new_notification.getState().equals(current_notification.getState())) {
            return null;
        }

        CAMSNotificationChangeSet changes = new CAMSNotificationChangeSet(current_notification);
        // The new state is passed before the old one.
        changes.addChange("state", new_notification.getState(), current_notification.getState());
        changes.setTime(new Date().getTime());
        changes.setEditor(principal);

        doTransaction(() -> {
            log.info("Notification (id = " + notificationId + ") State change: '"
                    + current_notification.getState() +"' => '"
                    + new_notification.getState() + "'");

            // current_notification came from find, so it is managed and this setter change is
            // written when the transaction flushes, together with the persisted change set.
            current_notification.setState(new_notification.getState());
            entityManager.persist(changes);
        });

        // Reloads the managed entity from the database after the transaction, so later reads
        // through this EntityManager see the stored row.
        entityManager.refresh(current_notification);
        return changes;
    }

    /**
     * attribute names a CAMSNotification attribute, and root.get throws IllegalArgumentException
     * for a name that does not exist. For example, operation "between" with operands [10, 20] runs
     * cb.between(path, 10, 20) and selects the matching ids. An unknown operation returns an empty
     * list, not every id.
     */
    public List<Long> search(String attribute, String operation, JSONArray operands) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, JSONException  {

        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> criteria = criteriaBuilder.createQuery(Long.class);
        Root<CAMSNotification> root = criteria.from(CAMSNotification.class);

        Path<Long> idPath = root.get("id");
        // Typing the path as Path<Object> lets the same path go to any predicate method through
        // reflection.
        Path<Object> attributePath = root.get(attribute);

        Predicate p = getPredicate(criteriaBuilder, operation, attributePath, operands);

        if (p != null) {
            TypedQuery<Long> query = entityManager.createQuery(criteria.select(idPath).where(p));
            return query.getResultList();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Works like search, but the attribute belongs to a Contact reached through the toList join.
     * No distinct is applied, so a notification with several matching contacts can appear more
     * than once.
     */
    public List<Long> searchOnContact(String attribute, String operation, JSONArray operands) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, JSONException  {

        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> criteria = criteriaBuilder.createQuery(Long.class);
        Root<CAMSNotification> root = criteria.from(CAMSNotification.class);
        Join<CAMSNotification, Contact> j = root.join(CAMSNotification_.toList);
        Path<Long> idPath = root.get("id");
        Path<Object> attributePath = j.get(attribute);

        Predicate p = getPredicate(criteriaBuilder, operation, attributePath, operands);
        if (p != null) {
            TypedQuery<Long> query = entityManager.createQuery(criteria.select(idPath).where(p));
            return query.getResultList();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns each distinct contactInfo that belongs to at least one notification; the inner join
     * leaves out contacts that have no notification.
     */
    public List<String> getContacts() {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<String> criteria = criteriaBuilder.createQuery(String.class);
        Root<CAMSNotification> root = criteria.from(CAMSNotification.class);
        Join<CAMSNotification, Contact> join = root.join(CAMSNotification_.toList);
        Path<String> attributePath = join.get("contactInfo");
        TypedQuery<String> query = entityManager.createQuery(criteria.select(attributePath).distinct(true));
        return query.getResultList();
    }

    /**
     * Puts the path first and then the JSON operands in order, so the number of operands must
     * match the method's parameter count. For example, "greaterThan" with [5] gives iArgs = {path,
     * 5}, which runs cb.greaterThan(path, 5). With a wrong count, invoke throws
     * IllegalArgumentException.
     */
    private Predicate getPredicate(CriteriaBuilder criteriaBuilder, String operation, Object attributePath, JSONArray args) throws JSONException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        Object[] iArgs = new Object[args.length() + 1];
        iArgs[0] = attributePath;
        for (int i = 0; i < args.length(); i++) {
            iArgs[i + 1] = args.get(i);
        }
        Method m = PREDICATES_LOOKUP.get(operation);
        // An operation that is not in the lookup gives no predicate, so the search finds nothing.
        if (m == null) {
            return null;
        }
        return (Predicate) m.invoke(criteriaBuilder, iArgs);
    }

    /**
     * A null list is ignored, and every entity in the list is persisted inside one doTransaction
     * call.
     */
    public void addAll(List<CAMSNotification> notifications) {
        if (notifications != null) {
            doTransaction(() -> {
                for (CAMSNotification notification : notifications) {
                    entityManager.persist(notification);
                }
            });
        }
    }

    public void add(CAMSNotification notification) {
        doTransaction(() -> entityManager.persist(notification));
    }

    /**
     * attachments must not be null. Each attachment gets its back-reference to the notification
     * before it is persisted, and the refresh afterwards reloads the notification so that its
     * state comes from the database.
     */
    public void addAttachments(CAMSNotification notification, List<Attachment> attachments) {
        doTransaction(() -> {
            for (Attachment attachment : attachments) {
                attachment.setNotification(notification);
                entityManager.persist(attachment);
            }
        });
        entityManager.refresh(notification);
    }

    public CAMSNotificationChangeSet getChangeSet(long id) {
        return entityManager.find(CAMSNotificationChangeSet.class, id);
    }

    public boolean isClob(String columnName) {
        Method[] methods = CAMSNotification.class.getMethods();

        if (methods != null) {
            for (Method m : methods) {
                if (m.getName().equalsIgnoreCase("GET" + columnName)) {
                    Annotation[] methodAnnotations = m.getAnnotations();
                    if (methodAnnotations != null) {
                        for (Annotation ma : methodAnnotations) {
                            Class<? extends Annotation> aClass = ma.annotationType();
                            if (Lob.class.equals(aClass)) return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * asList throws when there is neither a principal name nor any group. The page query and the
     * summary query are timed and logged separately, and the summary is attached to the page
     * result.
     */
    public NotificationByState getNotificationsByState(List<String> states, Long startId, int pageSize, String principal_name, List<String> principal_groups) {
        Stopwatch s = Stopwatch.createStarted();

        List<String> all_principals = asList(principal_name, principal_groups);

        NotificationByState n = getNotifications(states, startId, pageSize, all_principals);
        s.stop();
        Slf4jLoggerManager.getSystemLogger().info("Notifications by state (main), startId: {}, pageSize: {}, runtime: {} ms", startId, pageSize, s.toString());

        s = Stopwatch.createStarted();
        List<NotificationSummary> summary = getNotificationsSummary(all_principals);
        n.setSummary(summary);
        s.stop();
        Slf4jLoggerManager.getSystemLogger().info("Notifications by state (summary), startId: {}, pageSize: {}, runtime: {} ms", startId, pageSize, s.toString());

        return n;
    }

    /**
     * The ids are loaded first with a limit of pageSize + 1, and then one named query loads those
     * entities with the notificationFull graph. The LinkedHashSet removes repeated entity rows
     * while keeping the query order.
     */
    public NotificationByState getNotifications(List<String> states, Long startId, int pageSize, List<String> allPrincipals) {
        List<Long> notificationIds = getNotificationIds(states, startId, pageSize, allPrincipals);

        List<CAMSNotification> notificationEntities;
        if (notificationIds == null || notificationIds.isEmpty()) {
            notificationEntities = Collections.emptyList();
        } else {

            Query entityQuery = createStateQuery("CAMSNotification.entityByIds");
            entityQuery.setParameter("ids", notificationIds);
            notificationEntities = new ArrayList<>(new LinkedHashSet(entityQuery.getResultList()));
        }

        NotificationByState n = new NotificationByState();
        // For example, with pageSize 20, 21 returned ids set hasMorePages to true and 20 or fewer
        // set it to false.
        n.setHasMorePages(notificationIds.size() > pageSize);

        // One extra ID was loaded to detect further pages; it is cut off here
        n.setDetails(notificationEntities.subList(0, Math.min(pageSize, notificationEntities.size())));
        return n;
    }

    /**
     * A negative or null startId counts as absent, and a null or empty state list counts as no
     * filter. These two flags pick one of four named queries, and every one of them is given
     * target_principal, so each must declare that parameter.
     */
    private List<Long> getNotificationIds(List<String> states, Long startId, int pageSize, List<String> all_principals) {
        //Pick one of the load by id/state queries

        Query q;

        boolean hasStartId = startId != null && startId >= 0;
        boolean hasStates = states != null && !(states.isEmpty());

        if (hasStartId && hasStates) {
            // id and state
            q = entityManager.createNamedQuery("CAMSNotification.idByIdAndState");
            q.setParameter("startId", startId);
            q.setParameter("states", states);
        } else if (hasStartId ) {
            // only id
            q = entityManager.createNamedQuery("CAMSNotification.idByIdOnly");
            q.setParameter("startId", startId);
        } else if (hasStates) {
            // only state
            q = entityManager.createNamedQuery("CAMSNotification.idByStateOnly");
            q.setParameter("states", states);
        } else {
            // all
            q = entityManager.createNamedQuery("CAMSNotification.all");
        }

        q.setParameter("target_principal", all_principals);
        // One row beyond the page lets getNotifications tell whether another page exists; a
        // pageSize of 0 still fetches one id.
        q.setMaxResults(pageSize + 1 );

        return q.getResultList();
    }

    /**
     * The loadgraph hint makes the query fetch the attributes of the notificationFull graph
     * together with the entities; attributes outside the graph keep their mapped fetch type.
     */
    private Query createStateQuery(String queryName) {
        return entityManager.createNamedQuery(queryName).setHint(
                "javax.persistence.loadgraph",
                entityManager.getEntityGraph("notificationFull")
        );
    }

    /**
     * Gives one row per state with the number of distinct notification ids. countDistinct is
     * needed because the contact join repeats a notification once per contact. An empty principal
     * collection skips the filter, but the inner join still counts only notifications that have at
     * least one contact.
     */
    public List<NotificationSummary> getNotificationsSummary(Collection<String> all_principals) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();

        CriteriaQuery<NotificationSummary> cq = cb.createQuery(NotificationSummary.class);

        Root<CAMSNotification> notification = cq.from(CAMSNotification.class);
        SetJoin<CAMSNotification, Contact> contacts = notification.join(CAMSNotification_.toList);

        Expression<String> state = notification.get(CAMSNotification_.state);
        Expression<Long> count = cb.countDistinct(notification.get(CAMSNotification_.id));

        // The multiselect of (state, count) requires NotificationSummary to have a constructor
        // that accepts a String and a Long in that order.
        cq.multiselect(new Selection[]{state, count});

        if (!all_principals.isEmpty()) {
            cq.where(contacts.get(Contact_.contactInfo).in(all_principals));
        }

        cq.groupBy(new Expression[]{notification.get(CAMSNotification_.state)});
        cq.orderBy(new Order[]{cb.asc(state), cb.asc(count)});

        return entityManager.createQuery(cq).getResultList();
    }

    /**
     * Puts the name first and then the groups, skips a null or empty name, and keeps duplicates.
     * For example, ("u", ["g1", "g2"]) gives [u, g1, g2], and (null, null) throws
     * IllegalStateException.
     */
    public static List<String> asList(String principal_name, List<String> principal_groups) {
        List<String> all_principals = new ArrayList<>();
        if (StringUtils.isNotEmpty(principal_name)) {
            all_principals.add(principal_name);
        }

        if (principal_groups != null) {
            all_principals.addAll(principal_groups);
        }

        if (all_principals.isEmpty()) {
            throw new IllegalStateException("Principal or principal group is required!");
        }
        return all_principals;
    }

    /**
     * Ids are selected once up front, then updated in batches of 250, each batch in its own
     * transaction. One BulkStateUpdate is sent after each batch commits. If a batch throws, it is
     * logged, the remaining batches still run, and batches already committed stay committed.
     */
    public void bulkUpdateNotifications(long startId,
                                        long endId,
                                        String currentState,
                                        String newState,
                                        boolean showAllNotifications,
                                        List<String> all_principals,
                                        Consumer<BulkStateUpdate> updateListener) {

        Query idSelection = entityManager.createNamedQuery("CAMSNotification.bulkStateSelect");
        idSelection.setParameter("startId", startId);
        idSelection.setParameter("endId", endId);
        idSelection.setParameter("target_principal", all_principals);
        idSelection.setParameter("currentState", currentState);
        // The ids are selected once, before any batch runs; currentState is passed again to every
        // batch update.
        List<Long> notificationId = idSelection.getResultList();

        int batchSize = 250;
        // Lists.partition gives consecutive views, so 600 ids become batches of 250, 250 and 100.
        // An empty id list makes no batches and sends no event.
        Lists.partition(notificationId, batchSize).forEach(
                selectIdBatch -> {
                    try {
                        doTransaction(() -> _bulkUpdateNotifications(selectIdBatch, currentState, newState));

                        //Create and submit the event for this bulk update
                        BulkStateUpdate bulkStateUpdate = new BulkStateUpdate();
                        bulkStateUpdate.setFromState(currentState);
                        bulkStateUpdate.setToState(newState);
                        // The contact lookup runs after the batch's transaction and only for this
                        // batch's ids; each row is an (id, contactInfo) pair.
                        Query contactSelect = entityManager.createNamedQuery("CAMSNotification.bulkStateContacts");
                        contactSelect.setParameter("ids", selectIdBatch);
                        List<Object[]> contacts = contactSelect.getResultList();
                        List<ContactNotifications> contactNotifications =
                                buildPerUserListOfChangedNotificationIds(contacts);

                        bulkStateUpdate.setContactNotifications(contactNotifications);
                        // The listener runs on this thread, and an exception it throws is caught
                        // below and logged as a failure of a batch that has already been
                        // committed.
                        updateListener.accept(bulkStateUpdate);
                    } catch (Exception e) {
                        log.warn("Bulk state update from '" + currentState + "' to '" + newState
                                + "' failed for notifications " + selectIdBatch, e);
                    }
                }
        );
    }

    /**
     * Groups (id, contact) rows by contact, so an id is listed under every contact it has. For
     * example, rows (1,a), (2,a), (1,b) give a:[1,2] and b:[1]. Sorting fixes the order that the
     * HashMap leaves undefined, which requires ContactNotifications to be Comparable.
     */
    private List<ContactNotifications> buildPerUserListOfChangedNotificationIds(List<Object[]> notificationIdAndContact) {

        Map<String, ContactNotifications> contactToNotification = new HashMap<>();
        for (Object[] row : notificationIdAndContact) {
            Long camsNotificationId = (Long) row[0];
            String contact = (String) row[1];
            ContactNotifications contactNotifications = contactToNotification.get(contact);
            if (contactNotifications == null) {
                contactNotifications = new ContactNotifications();
                contactNotifications.setContact(contact);
                contactToNotification.put(contact, contactNotifications);
            }
            contactNotifications.addUpdatedNotification(camsNotificationId);
        }

        List<ContactNotifications> contactNotifications = new ArrayList<>(contactToNotification.values());
        Collections.sort(contactNotifications);
        return contactNotifications;
    }

    /**
     * Must run inside a transaction, because JPA executeUpdate requires one. It returns the number
     * of rows updated. A bulk update skips the persistence context, so entities already loaded can
     * keep their old state.
     */
    public int _bulkUpdateNotifications(List<Long> selectIds, String currentState, String newState) {
        Query bulkUpdate = entityManager.createNamedQuery("CAMSNotification.bulkStateUpdate");
        bulkUpdate.setParameter("currentState", currentState);
        bulkUpdate.setParameter("newState", newState);
        bulkUpdate.setParameter("ids", selectIds);
        return bulkUpdate.executeUpdate();
    }

    /**
     * Delete selected entries from the selectOldRecords query for auto deletion of old entries
     * @param days - the number of days of database records to keep
     * @param rowsToDelete - the maximum number of rows to delete
     * @return - The number of rows deleted
     */
    public int deleteOldRecords(int days, int rowsToDelete) {
        // The AtomicInteger only carries the count out of the lambda. Any exception is logged and
        // 0 is returned, so 0 means that either nothing was deleted or the delete failed.
        try {
            AtomicInteger records = new AtomicInteger(0);
            doTransaction(() -> {
                records.set(_deleteOldRecords(days, rowsToDelete));
            });
            return records.get();
        } catch (Exception e) {
            Slf4jLoggerManager.getSystemLogger().warn("There was an error deleting old encoder events and access log entries from the database. A new maintenance action has been scheduled. Please report this if the problem continues.");
        }
        return 0;
    }

    private int _deleteOldRecords(int days, int rowsToDelete) {
        Query selectOldRecordsQuery = entityManager.createNamedQuery("CAMSNotification.selectOldRecords");

        // Calculate the timestamp for the given number of days ago (in milliseconds since epoch)
        LocalDateTime deleteDateTime = LocalDateTime.now().minusDays(days);

        // Timestamp.valueOf reads the LocalDateTime in the JVM default time zone, so delete_time
        // is the epoch milliseconds of that moment. For example, with days = 30 it is the instant
        // 30 days before now.
        selectOldRecordsQuery.setParameter("delete_time", Timestamp.valueOf(deleteDateTime).getTime());
        // Caps how many ids one call selects, and therefore how many rows it deletes.
        selectOldRecordsQuery.setMaxResults(rowsToDelete);

        // The query selects one column, so each row is the Long id itself.
        List<Long> oldRecordIds = selectOldRecordsQuery.getResultList();

        // When no id qualifies, the delete query is not run and no empty list is bound to ids.
        if (oldRecordIds.size() > 0) {
            // Run the retrieved IDs into a delete query and return the row count
            Query deleteOldRecordsQuery = entityManager.createNamedQuery("CAMSNotification.deleteOldRecords");

            deleteOldRecordsQuery.setParameter("ids", oldRecordIds);
            // Returns the count that executeUpdate reports, not the size of oldRecordIds.
            return deleteOldRecordsQuery.executeUpdate();
        }

        return 0;
    }
}
