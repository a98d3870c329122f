/*
 * Holds the media period currently being read; null until something sets it.
 */
package analytics;

import source.MediaPeriodRef;

public class PeriodQueue {
    public MediaPeriodRef readingPeriod;
}
