/*
 * Shows a progress dialog for a task that a subclass runs in execute(), on a child segment
 * attached to a parent segment. start() registers the segment and hands MSG_EXECUTOR to the
 * executor, and from then on every step is a message id that arrives in accept(). Progress from
 * the task passes through setProgress(), which throttles how often it reaches the nested
 * ProgressDialogFragment. The fragment is found or created again by its tag in setRootView(), so
 * the segment can keep its state while the dialog view is rebuilt, and the fragment calls back
 * into cancel().
 */
package app.segment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.UUID;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.storage.BitmapScaler;
import com.zensavan.utilities.single.TaskExecutor;

public class BackgroundTaskDialog extends Segment implements TaskExecutor.Callback<Integer>
{
    private static final int MSG_EXECUTOR = 1;
    private static final int MSG_COMPLETED = 2;
    private static final int MSG_HIDE = 3;
    private static final int MSG_PROGRESS_UPDATED = 4;

    private static final int ST_SHOWN = 0;
    private static final int ST_HIDDEN = 1;
    // progress changed again while an update was already posted
    private static final int ST_CHANGED = 2;

    /**
     * Keeps its own copy of progress, max and details so onCreateView can restore them whenever
     * the view is inflated again.
     */
    public static class ProgressDialogFragment extends DialogFragment implements View.OnClickListener
    {
        private BackgroundTaskDialog owner;
        private String title;
        private boolean cancelable;
        private int progress, max;
        private ProgressBar progressBar;
        private CharSequence details;

        /**
         * A null view means no layout exists yet, and onCreateView will apply the stored details
         * later.
         */
        private void showDetails( View v )
        {
            if(v != null)
            {
                TextView txtDetails = v.findViewById(ViewIds.text_details);

                if(details == null)
                    txtDetails.setVisibility( View.GONE );
                else
                {
                    txtDetails.setVisibility( View.VISIBLE );
                    txtDetails.setText( details );
                }
            }
        }

        /**
         * The back key and the cancel button both reach owner.cancel() when the dialog is
         * cancelable.
         */
        @Override
        public void onCancel( DialogInterface dialog )
        {
            super.onCancel( dialog );

            if(owner != null)
                owner.cancel();
        }

        @Override
        public void onClick( View view )
        {
            if(owner != null)
                owner.cancel();
        }

        @Override
        public void onCreate( Bundle savedInstanceState )
        {
            super.onCreate( savedInstanceState );
            // The layout shows its own title text, so the window title is turned off.
            setStyle( STYLE_NO_TITLE, 0 );

            Bundle args = getArguments();
            title = args.getString( "title" );
            cancelable = args.getBoolean( "cancelable" );
            setCancelable( cancelable );
        }

        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
        {
            View v = inflater.inflate( LayoutIds.util_dialog_progress_task, container, false );
            Button btnCancel = v.findViewById( ViewIds.button_cancel );

            // Without cancelable, the button is removed, and setCancelable(false) in onCreate also
            // blocks back-key cancel, so the user has no way to cancel.
            if( !cancelable)
                btnCancel.setVisibility( View.GONE );
            else
                btnCancel.setOnClickListener( this );

            TextView txtTitle = v.findViewById( ViewIds.text_title );
            txtTitle.setText( title );
            progressBar = v.findViewById( ViewIds.progressBar );
            progressBar.setMax( max );
            progressBar.setProgress( progress );
            showDetails( v );

            return v;
        }

        public void updateProgress( int progress, int max, CharSequence details )
        {
            if(progressBar != null)
            {
                // setMax runs only when the new max differs from the stored one, and progress is
                // set after it so it is checked against the right range.
                if(this.max != max)
                    progressBar.setMax( max );
                progressBar.setProgress( progress );
            }

            this.progress = progress;
            this.max = max;
            this.details = details;

            showDetails( getView() );
        }

        public void setOwner( BackgroundTaskDialog owner )
        {
            this.owner = owner;
        }

        /**
         * Does nothing visible unless the view exists, but details is still kept for a later
         * showDetails call.
         */
        public void showResult( boolean success, CharSequence details )
        {
            this.details = details;

            View v = getView();
            if(progressBar != null && v != null)
            {
                // INVISIBLE keeps the bar's space in the layout, so the message text does not
                // jump.
                progressBar.setVisibility( View.INVISIBLE );

                v.findViewById( ViewIds.button_cancel ).setVisibility( View.GONE );

                TextView txtMessage = v.findViewById( ViewIds.text_message );

                BitmapScaler scaler = new BitmapScaler( v.getContext() );
                if(success)
                {
                    scaler.setIcon( DrawableIds.util_info_success );
                    scaler.setColor( Color.GREEN );
                }
                else
                {
                    scaler.setIcon( DrawableIds.util_info_fail );
                    scaler.setColor( Color.RED );
                }

                Bitmap bm = scaler.build();

                Drawable d = new BitmapDrawable( v.getResources(), bm );
                // setCompoundDrawables uses the drawable's own bounds, so they must be set to the
                // bitmap size or the icon would not be drawn.
                d.setBounds( 0, 0, bm.getWidth(), bm.getHeight() );
                txtMessage.setCompoundDrawables( d, null, null, null );
                txtMessage.setText( getString( success ? StringIds.ALUtilities_gen_Success : StringIds.ALUtilities_gen_Failure ) );
                txtMessage.setVisibility( View.VISIBLE );

                showDetails( v );
            }
        }
    }

    private ProgressDialogFragment dialog;
    private String title;
    private boolean cancelable;
    private int progress, max;
    private String tag;
    protected Segment parent;
    private Exception error;
    private int state;
    private boolean finished;
    private boolean cancelled;
    private boolean dismissOnDetach = true;

    public BackgroundTaskDialog( boolean cancelable, int maxProgress )
    {
        super();

        this.cancelable = cancelable;
        max = maxProgress;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    /**
     * Throttles dialog updates with state. Example: progress goes 3, then 4, then 5 within 500 ms.
     * 3 moves SHOWN to HIDDEN and posts an update. 4 sets CHANGED, so the update moves to HIDDEN,
     * shows 4 and reposts after 500 ms. 5 sets CHANGED again, and the delayed update shows 5 and
     * reposts. The next update finds HIDDEN, moves to SHOWN and shows 5 once more.
     */
    protected synchronized void setProgress( int progress )
    {
        if(this.progress != progress)
        {
            this.progress = progress;

            if(dialog != null)
            {
                if(state == ST_SHOWN)
                {
                    state = ST_HIDDEN;
                    TaskExecutor.INSTANCE.postOnMain( this, MSG_PROGRESS_UPDATED );
                }
                else
                    state = ST_CHANGED;
            }
        }
    }

    protected void cancel()
    {
        synchronized(this)
        {
            // The flag makes repeated cancels from the button and the back key post MSG_HIDE only
            // once.
            if(!cancelled)
            {
                cancelled = true;
                TaskExecutor.INSTANCE.postOnMain( this, MSG_HIDE );
            }
        }
    }

    protected CharSequence getDetails()
    {
        return null;
    }

    protected void execute()
    {
        throw new NullPointerException();
    }

    /**
     * The random tag is both the child segment's key and the dialog fragment's tag, which ties the
     * two together for the lookup in setRootView and for removal.
     */
    public void start( Segment parent )
    {
        this.parent = parent;

        tag = UUID.randomUUID().toString();
        // The last argument is null when the parent already has a view and 0 when it has not.
        if(parent.rootView != null)
            parent.addChildSegment( this, tag, null );
        else
            parent.addChildSegment( this, tag, 0 );

        TaskExecutor.INSTANCE.executeCallback( this, MSG_EXECUTOR );
    }

    protected void markFinished()
    {
        finished = true;
    }

    @Override
    public void accept( Integer msgId )
    {
        switch(msgId)
        {
            case MSG_EXECUTOR:
                // Any exception from execute() is logged and kept in error, and MSG_COMPLETED is
                // posted in every case.
                try
                {
                    execute();
                }
                catch( Exception e )
                {
                    host.logger.logException( "Execution task exception:", e );
                    error = e;
                }
                TaskExecutor.INSTANCE.postOnMain( this, MSG_COMPLETED );
                break;
            case MSG_COMPLETED:
                //task completed
                if(finished && error == null)
                {
                    accept( MSG_HIDE );
                    onError( error );
                } else
                {
                    onError( error );
                    if(dialog != null)
                    {
                        dialog.showResult( error == null, getDetails() );
                        TaskExecutor.INSTANCE.postDelayedCallback( this, MSG_HIDE, 4000 );
                    }
                    else
                        parent.removeChildSegment( tag, null );
                }
                break;
            case MSG_HIDE:
                // dismissAllowingStateLoss lets this delayed hide run even after the host has
                // saved its state.
                if(dialog != null)
                    dialog.dismissAllowingStateLoss();
                parent.removeChildSegment( tag, null );
                break;
            case MSG_PROGRESS_UPDATED:
                synchronized( this )
                {
                    // HIDDEN means nothing changed since this update was posted, so throttling
                    // ends. Any other state means a newer value arrived, so another update follows
                    // after 500 ms.
                    if(state == ST_HIDDEN)
                        state = ST_SHOWN;
                    else
                    {
                        state = ST_HIDDEN;
                        TaskExecutor.INSTANCE.postDelayedCallback( this, MSG_PROGRESS_UPDATED, 500 );
                    }
                }
                // At max the dialog is left as it is, since setRootView treats a full task as
                // ready to be destroyed.
                if(dialog != null && progress != max)
                    dialog.updateProgress( progress, max, getDetails() );
                break;
        }
    }

    protected void onError( Exception e )
    {
    }

    @Override
    protected void setRootView( View v )
    {
        super.setRootView( v );

        // The dialog is dropped once the task is cancelled or progress equals max, so a rebuilt
        // view does not bring back a finished dialog.
        if(dismissOnDetach)
        {
            boolean destroyDialog = cancelled || max == progress;

            // An existing fragment with this tag is reused, so it gets its owner and current
            // progress again instead of being duplicated.
            dialog = (ProgressDialogFragment)manager.getFragmentManager().findFragmentByTag( tag );
            if(dialog == null && !destroyDialog)
            {
                dialog = new ProgressDialogFragment();
                Bundle args = new Bundle();
                args.putString( "title", title );
                args.putBoolean( "cancelable", cancelable );
                dialog.setArguments( args );
                dialog.show( manager.getFragmentManager(), tag );
            }
            else if(dialog != null && destroyDialog)
            {
                dialog.dismiss();
                dialog = null;
            }

            if(dialog != null)
            {
                dialog.setOwner( this );
                dialog.updateProgress( progress, max, getDetails() );
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        // Only the reference is cleared. The fragment itself stays with the fragment manager for
        // the next setRootView lookup.
        super.onDestroyView();

        if(dismissOnDetach)
        {
            dialog = null;
        }
    }

    @Override
    protected boolean isAlwaysAttached()
    {
        return true;
    }

}
