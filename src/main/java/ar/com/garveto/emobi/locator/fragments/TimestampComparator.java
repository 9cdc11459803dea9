/*
 * Sorts HistoryEntry objects by timestamp, largest first, comparing with < and > so no subtraction
 * can overflow.
 */
package ar.com.garveto.emobi.locator.fragments;

import ar.com.garveto.emobi.locator.models.HistoryEntry;

import java.util.Comparator;

class TimestampComparator implements Comparator<HistoryEntry> {
    public int compare(HistoryEntry emp1, HistoryEntry emp2) {
        return (emp2.getTimestamp() > emp1.getTimestamp() ? 1 : (emp2.getTimestamp() < emp1.getTimestamp() ? -1 : 0));
    }
}
