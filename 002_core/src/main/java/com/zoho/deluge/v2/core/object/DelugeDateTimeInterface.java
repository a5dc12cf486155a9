/*
 * Gives the zoned instant that date and date-time comparisons read, plus a formatter.
 */
package com.zoho.deluge.v2.core.object;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public interface DelugeDateTimeInterface {
    ZonedDateTime getZonedTimeObject();

    DateTimeFormatter getUserFormatter();

}
