/*
 * Null-guarded helpers for two, three or four values. allLet calls its block only when every
 * argument is non-null and otherwise returns null. allLetTuple packs the values into a Pair,
 * Triple or Tuple4 under the same rule.
 */
package fi.selbenix.common.utils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

public final class LetsKt
{
	/**
	 * A null result is ambiguous: it comes either from a null argument or from the block itself
	 * returning null.
	 */
	public static final <T1, T2, R> R allLet(T1 t1, T2 t2, Function2<? super T1, ? super T2, ? extends R> block)
	{
		// The block is checked before the arguments, so a null block fails even when an argument
		// is null.
		Intrinsics.checkNotNullParameter(block, "block");
		if (t1 == null || t2 == null) {
			return null;
		}
		return block.invoke(t1, t2);
	}

	/**
	 * Unlike allLet, this takes no block, so there is no parameter check; for example,
	 * allLetTuple("a", null) returns null.
	 */
	public static final <T1, T2> Pair<T1, T2> allLetTuple(T1 t1, T2 t2)
	{
		if (t1 == null || t2 == null) {
			return null;
		}
		return new Pair<>(t1, t2);
	}

	public static final <T1, T2, T3, R> R allLet(T1 t1, T2 t2, T3 t3, Function3<? super T1, ? super T2, ? super T3, ? extends R> block)
	{
		Intrinsics.checkNotNullParameter(block, "block");
		if (t1 == null || t2 == null || t3 == null) {
			return null;
		}
		return block.invoke(t1, t2, t3);
	}

	public static final <T1, T2, T3> Triple<T1, T2, T3> allLetTuple(T1 t1, T2 t2, T3 t3)
	{
		if (t1 == null || t2 == null || t3 == null) {
			return null;
		}
		return new Triple<>(t1, t2, t3);
	}

	public static final <T1, T2, T3, T4, R> R allLet(T1 t1, T2 t2, T3 t3, T4 t4, Function4<? super T1, ? super T2, ? super T3, ? super T4, ? extends R> block)
	{
		Intrinsics.checkNotNullParameter(block, "block");
		if (t1 == null || t2 == null || t3 == null || t4 == null) {
			return null;
		}
		return block.invoke(t1, t2, t3, t4);
	}

	/**
	 * Tuple4 fills the four-value case, which Pair and Triple do not cover.
	 */
	public static final <T1, T2, T3, T4> Tuple4<T1, T2, T3, T4> allLetTuple(T1 t1, T2 t2, T3 t3, T4 t4)
	{
		if (t1 == null || t2 == null || t3 == null || t4 == null) {
			return null;
		}
		return new Tuple4<>(t1, t2, t3, t4);
	}
}
