/*
 * A label and value pair, both plain strings, shown as one row.
 */
package com.wellaren.data;

/**
 * One row of the statistics card.
 */
public final class StatisticItem {
    public String label;
    public String value;
}
