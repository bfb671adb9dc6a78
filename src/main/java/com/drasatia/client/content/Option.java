package com.drasatia.client.content;

/**
 * Utility class holding an optional value; a null value marks it as valid.
 * 
 * @param <T> the type used for the containing Option
 */
public final class Option<T> {
	private T some;

	private Option(final T pSome) {
		super();

		this.some = pSome;
	}

	public T some() {
		if (!isValid()) {
			return this.some;
		}

		throw new IllegalStateException("Trying to get object from valid");
	}

	public boolean isValid() {
		return this.some == null;
	}

	public static <E> Option<E> some(final E pSome) {
		return new Option<E>(pSome);
	}

	public static <E> Option<E> valid() {
		return new Option<E>(null);
	}
}
