/*
 * Runnable that calls MerkFragment.reloadArticles; MerkFragment.refresh posts it to the UI thread.
 */
package com.obnomex.mol.fragments;

final class RefreshRunnable implements Runnable
{
	final MerkFragment fragment;
	RefreshRunnable(MerkFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public final void run() 
	{
		this.fragment.reloadArticles();
	}		
}
