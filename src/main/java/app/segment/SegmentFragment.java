/*
 * Connects an Android Fragment to a SegmentHost, which holds the segments and does the real work.
 * onCreate gets the host from a value store tied to the fragment manager, keyed by the fragment's
 * tag. Every lifecycle, menu and result callback after that is passed on to the host, so onCreate
 * must run before any of them. Back handling and the subtitle are passed on to the host's main
 * segment when it implements the matching interface.
 */
package app.segment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.dialog.NavigationManager;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.ValueStore;

public class SegmentFragment extends Fragment implements NavigationManager.PopListener, NavigationManager.TitledFragment, NavigationManager.BackHandler
{
	protected Single scheduler = Single.instance;
	protected SegmentHost presenter;

	@Override
	public boolean canGoBack()
	{
		// Without a host, or with a main segment that is not a BackHandler, the answer is false.
		boolean back = false;
		if(presenter != null)
		{
			Segment main = presenter.getMainSegment();
			if(main instanceof NavigationManager.BackHandler)
				back = ((NavigationManager.BackHandler)main).canGoBack();
		}
		return back;
	}

	@Override
	public void goBack()
	{
		Segment main = presenter.getMainSegment();
		if(main instanceof NavigationManager.BackHandler)
			((NavigationManager.BackHandler)main).goBack();
	}

	@Override
	public CharSequence getSubtitle()
	{
		if(presenter != null)
		{
			Segment main = presenter.getMainSegment();
			if(main instanceof NavigationManager.TitledFragment)
				return ((NavigationManager.TitledFragment)main).getSubtitle();
		}
		return null;
	}

	@Override
	public String getTitle()
	{
		Bundle args = getArguments();
		return args != null ? args.getString( "title" ) : null;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		// The activity is set here and again in onCreateView, so the host has it before and after
		// creating its view.
		presenter.activity = getActivity();
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		presenter.dispatchActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Built from the class name and the tag, so fragments with different tags get separate
		// hosts from the same store.
		String storeKey = "SegmentManager" + SegmentFragment.class.getName() + getTag();

		ValueStore nonConfigStore = scheduler.getStore( getFragmentManager() );

		presenter = SegmentHost.obtain( scheduler, nonConfigStore, storeKey );
		presenter.setFragment( this );
		setHasOptionsMenu( true );
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		presenter.onCreateOptionsMenu( menu, inflater );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		presenter.activity = getActivity();
		return presenter.createView( getArguments(), inflater, container );
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// The fragment's detach, not onDestroyView, is what ends the host's view.
		presenter.onDestroyView();
		// Cleared after onDestroyView() so the host does not keep the activity once the fragment is
		// detached.
		presenter.activity = null;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		return presenter.onOptionsItemSelected( item ) || super.onOptionsItemSelected( item );
	}

	@Override
	public void onPause()
	{
		super.onPause();
		presenter.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		presenter.onStart();
	}

	@Override
	public void onLeaving()
	{
		presenter.onPause();
	}
}
