package ru.daltalia.nfsworldperfparts;

public final class BuildConfig {
	public static final boolean	DEBUG	=	false;
}
