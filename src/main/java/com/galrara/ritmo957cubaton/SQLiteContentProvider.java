/*
 * Abstract ContentProvider base that keeps a per-thread Boolean flag named inTransaction.
 */
package com.galrara.ritmo957cubaton;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
