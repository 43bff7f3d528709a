/*
 * Prototype bean that pages through notification CardInfo records for one view. refresh asks the
 * service for the total count, then loads pageLength + preFetchSize rows from a
 * NotificationDatasource. It splits them into the visible buffer and a preFetched reserve, then
 * clears the datasource. switchToPage moves the window and reloads it. removeCardInfo fills the
 * gap from the reserve and reloads only when the reserve is empty. Injected services must be
 * present before loadData runs, which the post-construct order ensures.
 */
package com.telsaria.thesis.web.gui.components.notification;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.app.NotificationService;
import com.telsaria.workflow.core.entity.CardInfo;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Buffer, containing currently shown and pre-fetched records.
 */
@Component(NotificationPageBuffer.NAME)
@Scope("prototype")
public class NotificationPageBuffer<T extends CardInfo> {
    public static final String NAME = "thesis_cardInfoPageBuffer";

    public enum Direction { NEXT, PREV }

    @Inject
    protected NotificationService notificationService;

    @Inject
    protected Metadata metadata;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected TimeSource timeSource;

    /**
     * Number of records shown on one page.
     */
    protected int pageLength;
    /**
     * Extra records fetched past the page to refill it after removals.
     */
    protected int preFetchSize;
    /**
     * Zero-based offset of the first shown record in the whole list.
     */
    protected int firstItemIndex = 0;
    /**
     * Count taken at the last refresh and lowered by one on each successful removal.
     */
    protected int totalItemsCount;

    protected List<T> buffer = Lists.newArrayList();
    protected List<T> preFetched = Lists.newArrayList();

    protected CollectionDatasource.SupportsPaging<T, UUID> dataSource;

    public NotificationPageBuffer(int pageLength, int preFetchSize) {
        this.pageLength = pageLength;
        this.preFetchSize = preFetchSize;
    }

    @PostConstruct
    public void loadData() {
        // The datasource must exist before refresh sets its paging window.
        buildDataSource();
        refresh(firstItemIndex);
    }

    protected void buildDataSource() {
        //collection datasource, bringing needed data from database
        dataSource = new NotificationDatasource<T>();
    }

    protected Map<String, Object> getDataSourceParams() {
        // Current or substituted user id and current timestamp; ImmutableMap.of rejects nulls, so
        // both must be non-null.
        return ImmutableMap.<String, Object>of("userId", userSessionSource.currentOrSubstitutedUserId(),
                "date", timeSource.currentTimestamp());
    }

    protected int getCardInfoCount() {
        // The long count is narrowed to int.
        return (int) notificationService.getCurrentUserCardInfoCount();
    }

    public void switchToPage(Direction direction) {
        switch (direction) {
            case PREV:
                // Clamped at zero: pageLength 10 and offset 5 gives -5, which becomes 0.
                firstItemIndex -= pageLength;
                if (firstItemIndex < 0) firstItemIndex = 0;
                break;
            case NEXT:
                firstItemIndex += pageLength;
                // Overshooting jumps to the last full page: total 25, page 10, offset 20 gives 30
                // ≥ 25, which becomes 15; offset 10 gives 20 and stays.
                if (firstItemIndex >= totalItemsCount) firstItemIndex = Math.max(totalItemsCount - pageLength, 0);
                break;
        }

        refresh(firstItemIndex);
    }

    public boolean isPageSwitchEnabled(Direction direction) {
        if (direction == Direction.NEXT) {
            // True only if a record lies past the current page: offset 10 + 10 < 25 is true, but
            // 20 + 10 < 25 is false.
            return firstItemIndex + pageLength < totalItemsCount;
        } else if (direction == Direction.PREV) {
            return firstItemIndex > 0;
        }
        return false;
    }

    public void refresh(int firstItemIndex) {
        this.firstItemIndex = firstItemIndex;
        // The total is re-read on every refresh, so removals and page moves see the latest count.
        totalItemsCount = getCardInfoCount();
        buffer.clear();
        preFetched.clear();

        dataSource.setFirstResult(firstItemIndex);
        dataSource.setMaxResults(pageLength + preFetchSize);
        dataSource.refresh(getDataSourceParams());

        // With pageLength 10 and preFetchSize 5, up to 15 rows arrive: the first 10 go to buffer
        // and the remaining 5 to preFetched.
        int idx = 0;
        for (UUID itemId : dataSource.getItemIds()) {
            if (idx++ < pageLength)
                buffer.add(dataSource.getItem(itemId));
            else
                preFetched.add(dataSource.getItem(itemId));
        }
        // Records now live only in the two lists; the datasource is emptied until the next
        // refresh.
        dataSource.clear();
    }

    /**
     * Records not on the current page are ignored and do not change the total.
     */
    public void removeCardInfo(T info) {
        if (buffer.contains(info)) {
            buffer.remove(info);
            // The postfix decrement compares against the old total: with offset 0, page 10 and
            // total 25, the test 10 < 25 passes and total becomes 24. With total 10, it fails and
            // the page just shrinks to 9.
            if (firstItemIndex + pageLength < totalItemsCount--) {
                // we should read something from db
                // records which are already prefetched - trivial case for this
                if (preFetched.size() > 0) {
                    // The first reserved record moves to the end of the page without any database
                    // access.
                    buffer.add(preFetched.get(0));
                    preFetched.remove(0);
                }
                else {
                    // With no reserve left, the same window is reloaded, which also re-reads the
                    // total.
                    refresh(firstItemIndex);
                }
            }
        }
    }

    /**
     * Resets only the in-memory state; the datasource and page sizes stay as they are.
     */
    public void clear() {
        buffer.clear();
        preFetched.clear();
        totalItemsCount = 0;
        firstItemIndex = 0;
    }

    public int size() {
        return buffer.size();
    }

    public int getPageLength() {
        return pageLength;
    }

    /**
     * Takes effect at the next refresh or page switch.
     */
    public void setPageLength(int pageLength) {
        this.pageLength = pageLength;
    }

    public int getPreFetchSize() {
        return preFetchSize;
    }

    public void setPreFetchSize(int preFetchSize) {
        this.preFetchSize = preFetchSize;
    }

    public int getFirstItemIndex() {
        return firstItemIndex;
    }

    public List<T> getBuffer() {
        // Returns the live list, so callers' changes affect the buffer itself.
        return buffer;
    }

    public int getTotalItemsCount() {
        return totalItemsCount;
    }
}
