package com.brarovik.hspos.db;

/**
 * Created by 001's application object and never read; it holds nothing.
 */
public class BatchTotals {
}
