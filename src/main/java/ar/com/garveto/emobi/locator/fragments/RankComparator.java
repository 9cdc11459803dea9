/*
 * Orders MemberRecords by status parsed as an int, highest first; an empty status counts as 0, and
 * a non-numeric status throws NumberFormatException.
 */
package ar.com.garveto.emobi.locator.fragments;

import ar.com.garveto.emobi.locator.models.MemberRecord;

import java.util.Comparator;

class RankComparator implements Comparator<MemberRecord> {
    public int compare(MemberRecord emp1, MemberRecord emp2) {
        int dato1 = emp2.getStatus().equalsIgnoreCase("") ?0:Integer.parseInt(emp2.getStatus());
        int dato2 = emp1.getStatus().equalsIgnoreCase("") ? 0 : Integer.parseInt(emp1.getStatus());
        return dato1 !=  dato2 ? dato1 > dato2 ? 1 : (dato1  < dato2 ? -1 : 0) : 0;
    }
}
