/*
 * Compares two references so that two nulls count as equal and a single null as unequal, without
 * ever calling equals on null.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

/**
 * Null-safe equality for comparing fields.
 */
final class EqualsUtil
{
	private EqualsUtil()
	{
	}

	/**
	 * Returns true if both values are null or they are equal.
	 */
	static boolean equal(Object a, Object b)
	{
		return (a == null) ? (b == null) : a.equals(b);
	}
}
