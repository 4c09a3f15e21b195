/*
 * Abstract ContentProvider base that keeps one Boolean flag per thread.
 */
package teldedor.radiovietnam;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<Boolean>();

}
