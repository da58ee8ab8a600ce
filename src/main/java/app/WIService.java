package app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import net.GStkInfo;
import net.GStkInfoFileUtils;
import net.GStkInfoTask;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class WIService extends IntentService {
    // actions this IntentService can perform
    private static final String ACTION_DETINFO = "com.jalrovan.worldstockmarket.gf.action.DETINFO";
    /**
     * Action names must match the values the callers put in the intent; unknown actions are
     * ignored.
     */
    private static final String ACTION_MISC    = "com.jalrovan.worldstockmarket.gf.action.MISC";

    private static final String EXTRA_PARAM_DETINFO = "com.jalrovan.worldstockmarket.gf.extra.PARAM_DETINFO";
    private static final String EXTRA_PARAM_MISC = "com.jalrovan.worldstockmarket.gf.extra.PARAM_MISC";

    private ArrayList<String> list;

    public WIService() {
        super("WIService");
    }

    /**
     * Starts this service to perform action ACTION_DETINFO with the given parameter. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionDetinfo(Context context, String param1) {
        // On API 26+, startService throws if the app is in the background, so callers must run
        // while the app is in the foreground.
        Intent intent = new Intent(context, WIService.class);
        intent.setAction(ACTION_DETINFO);
        intent.putExtra(EXTRA_PARAM_DETINFO, param1);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action ACTION_MISC with the given parameter. If
     * the service is already performing a task this action will be queued.
     *
     */
    public static void startActionMiscService(Context context, int param) {
        Intent intent = new Intent(context, WIService.class);
        intent.setAction(ACTION_MISC);
        intent.putExtra(EXTRA_PARAM_MISC, param);
        context.startService(intent);
    }

    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);
    }

    @Override
    protected void onHandleIntent( Intent intent) {
        // IntentService delivers intents one at a time on a worker thread. A null intent does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DETINFO.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM_DETINFO);
                handleDetInfoIntent(param1);
            }
            if (ACTION_MISC.equals(action)) {
                // A missing extra is read as 0.
                final int param2 = intent.getIntExtra(EXTRA_PARAM_MISC, 0);
                handleMiscIntent(param2);
            }
        }
    }

    /**
     * Refresh the detailed info at most every six hours.
     */
    private void handleDetInfoIntent(String param1 )
    {
        long sl = System.currentTimeMillis() - GStkInfoFileUtils.getInfoLastUpdated(this);
        // Six hours is 21,600,000 ms. A refresh younger than that is skipped.
        if( sl < (1000 * 60 * 60 * 6) )
            return;

        GStkInfoTask gItask = new GStkInfoTask( this, new GStkInfoTask.ITaskListner() {
            @Override
            public void onTaskCompleted(int result, String status) {
                WIService.this.onCompletedTask( result, status );
            }

            @Override
            public void onTaskUpdated(String ticker) {
                WIService.this.onUpdatedTask( ticker );
            }
        } );

        gItask.execute();
    }

    protected void onCompletedTask( int result, String resp ){
        // A negative result means failure. The timestamp is not saved, so the next request tries
        // again instead of waiting six hours.
        if( result < 0 )
            return; // error

        long updatetime = System.currentTimeMillis();
        GStkInfoFileUtils.saveInfoLastUpdated(getApplicationContext(), updatetime);
    }

    /**
     * Each updated ticker replaces its existing entry, matched by tik, or is appended. The list is
     * saved after every ticker so progress survives if the task stops early.
     */
    protected void onUpdatedTask( String resp )    {
        if( resp == null )
            return;

        GStkInfo ri = new GStkInfo( resp );
        ArrayList<GStkInfo> lri = GStkInfoFileUtils.getExtendedInfoList( getApplicationContext() );

        // loop through and check if this ticker is already present
        int index = GStkInfoFileUtils.isInList( ri.getTik(), lri );
        if( index >= 0 ){ // replace
            lri.set( index, ri );
        }
        else{
            lri.add( ri );
        }

        GStkInfoFileUtils.saveExtendedInfoList( getApplicationContext(), lri );
    }

    private void handleMiscIntent(int param2) {
    }
}
