package io.calrator.hapticlabsplayer;

public final class R
{
	private R()
	{

	}
}
