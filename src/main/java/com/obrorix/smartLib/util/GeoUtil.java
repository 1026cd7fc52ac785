/*
 * Orders campaigns by great-circle distance from a given point, nearest first, using the
 * coordinates of each campaign's group address. The list passed in is sorted in place, and the
 * same list is returned.
 */
package com.obrorix.smartLib.util;

import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.Group;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeoUtil {

    /**
     * Earth radius in kilometres; it scales the central angle so that distances come out in km.
     */
    public static int RADIUS = 6371; //en km

    public static List<Campaign> sortByNearest(final double pLatitude, final double pLongitude, List<Campaign> pCampaignsList){
        // je trie les campagnes selon la distance à l'adresse donnée
        Collections.sort(pCampaignsList, new Comparator<Campaign>() {
            @Override
            public int compare(Campaign first, Campaign second)
            {
                // Campaigns with no group, no address or a null coordinate keep 0 here, so they
                // are measured as if they lay at latitude 0, longitude 0.
                double latA1 = 0;
                double lonA1 = 0;
                Group groupFirst = first.getGroup();
                if (groupFirst != null && groupFirst.getAddress() != null) {
                    latA1 = groupFirst.getAddress().getClat() != null ? groupFirst.getAddress().getClat() : 0;
                    lonA1 = groupFirst.getAddress().getClong()!= null ? groupFirst.getAddress().getClong() : 0;
                }
                double latA2 = 0;
                double lonA2 = 0;
                Group groupSecond = second.getGroup();
                if (groupSecond != null && groupSecond.getAddress() != null) {
                    latA2 = groupSecond.getAddress().getClat() != null ? groupSecond.getAddress().getClat()  : 0;
                    lonA2 = groupSecond.getAddress().getClong()!= null ? groupSecond.getAddress().getClong() : 0;
                }

                // The spherical law of cosines gives the central angle; converting it to degrees
                // and multiplying by 2πR/360 gives the arc length, so one degree is about 6371 ×
                // 6.2832 / 360 ≈ 111.2 km.
                Double distanceFirst =  Math.toDegrees(Math.acos(Math.sin(Math.toRadians(pLatitude)) * Math.sin(Math.toRadians(latA1)) + Math.cos(Math.toRadians(pLatitude)) * Math.cos(Math.toRadians(latA1)) * Math.cos(Math.toRadians(pLongitude) - Math.toRadians(lonA1)))) * RADIUS * 2 * Math.PI / 360;
                Double distanceSecond = Math.toDegrees(Math.acos(Math.sin(Math.toRadians(pLatitude)) * Math.sin(Math.toRadians(latA2)) + Math.cos(Math.toRadians(pLatitude)) * Math.cos(Math.toRadians(latA2)) * Math.cos(Math.toRadians(pLongitude) - Math.toRadians(lonA2)))) * RADIUS * 2 * Math.PI / 360;

                return Double.compare(distanceFirst, distanceSecond);
            }
        });
        return pCampaignsList;
    }
}
