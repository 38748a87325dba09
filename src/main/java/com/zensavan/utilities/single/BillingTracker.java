/*
 * Tracks licensing state in five codes: initial, trial, inactive, active (a timed window) and
 * bought. It saves that state in private SharedPreferences and derives it again from first-use
 * time, trial days and the window. The constructor registers with app.tracker and builds
 * AppBillingServiceProxy by reflection, passing itself as the connect callback. init loads the
 * saved values and, once a product id is set, queues ownership, purchase and pending-intent
 * checks. enqueue makes a proxy call by reflection when the queue is empty, and run, started on
 * connect, drains the queue in order. The NotificationController methods carry the product id,
 * trial days, window length, expiry text and purchase intents.
 */
package com.zensavan.utilities.single;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.format.DateUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.StringDecryptor;

public class BillingTracker implements NotificationController,Runnable {

    /**
     * Task codes waiting for run; the head stays queued while it is processed, so enqueue sees a
     * non-empty queue and does not repeat the proxy call.
     */
    final private ConcurrentLinkedQueue<Integer> pendingRequests=new ConcurrentLinkedQueue();
    private int trialDays;
    /**
     * trialStart and trialMillis bound the active window [trialStart, trialStart+trialMillis);
     * firstUseTime anchors the trial-day count; 0 means not set in all three.
     */
    private long trialStart,trialMillis,firstUseTime;
    private PendingIntent pendingIntent;
    private int state;
    private String productId;
    private String purchaseToken;
    /**
     * Typed as Object and reached only through reflection by method name.
     */
    private Object billingProxy;
    private Single app;
    /**
     * At most one timer task is pending; it is nulled whenever it is cancelled or fires.
     */
    private TimerTask expiryTask;
    private StringDecryptor decryptor;

    public BillingTracker(Single app)
    {
        this.app=app;
        this.state=kInitialState;
        app.tracker.attach(this);
        this.purchaseToken=null;
        this.decryptor = new StringDecryptor("6+E5t3EmjK?+CcUJb!lP",false);
        // Throws RuntimeException if the proxy cannot be built, so construction fails as a whole.
        createBillingProxy();
    }

    @Override
    public String getText()
    {
        // The purchase token found by syncPurchases for the current product, or null until one is
        // found.
        return purchaseToken;
    }


    @Override
    public void setText(String text) {
      productId=text;
    }

    @Override
    public int getPriority() {
        return state;
    }

    @Override
    public void setPriority(int value) {
      // Stores the trial length in days, then derives state again so a changed length takes effect
      // at once.
      trialDays=value;
      app.logger.debug(null,decryptor.decrypt("PWcJ9}]EkH6]pYj0U<ChRWY:mzo+xr}2",value));
      updateState();
    }

    @Override
    public void setIconRes(int value) {
      app.logger.debug(null,decryptor.decrypt("jyh2vNE%xVqdp8rq&7<]3J$z+wdR#(NFABQ01",value));

      // The window starts now and value is in seconds, e.g. 3600 gives trialMillis 3,600,000.
      trialStart=System.currentTimeMillis();
      trialMillis=value*DateUtils.SECOND_IN_MILLIS;
      saveFields("dasf329fdslkamf","3230248fdsfkljefj");
      // Cancelling the old task makes scheduleExpiry schedule a fresh one for the new end time.
      if(expiryTask!=null)
      {
          expiryTask.cancel();
      }
      expiryTask=null;
      scheduleExpiry();
    }

    @Override
    public String getTitle() {
        long time;
        switch(state)
        {
            case kTrialState:
            {
                // The trial end is the first use plus trialDays days, computed in long (e.g. 7
                // days adds 604,800,000 ms).
                time=firstUseTime+trialDays*DateUtils.DAY_IN_MILLIS;
                break;
            }
            case kBoughtMode:
            {
                time=0;break;
            }
            case kInactiveState:
            {
                time=0;break;
            }
            case kActiveState:
            {
                time=trialStart+trialMillis;break;
            }
            default:
            {
                time=0;break;
            }
        }
        // A zero time gives null, so only trial and active states show a formatted date and time.
        return  ((time!=0)?DateUtils.formatDateTime(app.context,time,DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_TIME):null);
    }

    private void createBillingProxy()
    {
        try {
          // Looks up the (Single, Runnable) constructor; passing this as the Runnable makes run
          // the proxy's connect callback.
          Class<?> billingService=Class.forName("com.zensavan.utilities.single.AppBillingServiceProxy");
          Constructor<?> serviceConstructor=billingService.getConstructor(new Class<?>[]{Single.class,Runnable.class});
          this.billingProxy=serviceConstructor.newInstance(app,this);
        } catch (Exception fatalException) {
            app.logger.logException("Fail",fatalException);
            throw new RuntimeException("Fatal fail");
        }

    }

    private boolean invokeBoolean(String methodId)
    {
        try {
            // Calls a no-argument method; any failure, including a missing method, is logged and
            // read as false.
            Method method = billingProxy.getClass().getMethod(methodId);
            return (Boolean)method.invoke(billingProxy);

        } catch (Exception e) {
            app.logger.logException("Fail",e);
            return false;
        }
    }

    private Bundle invokeBundle(String methodId) throws RemoteException {
        try {
            // Calls a one-String method, always passing the current productId.
            Method method = billingProxy.getClass().getMethod(methodId,String.class);
            Bundle package_=(Bundle)method.invoke(billingProxy,productId);
            return package_;

        } catch (InvocationTargetException e) {
            // A RemoteException from the proxy is unwrapped and rethrown to run's handler; every
            // other failure yields null.
            Throwable cause=e.getCause();
            if(cause instanceof RemoteException)
            {
                throw (RemoteException)cause;
            }
        } catch (Exception e) {
            app.logger.logException("Fail",e);
        }
        return null;
    }

    private void queueAllChecks()
    {
        // Tasks run first in, first out, so ownership is checked before purchases and the buy
        // intent.
        enqueue(kCheckOwnershipTask);
        enqueue(kCheckPurchasesTask);
        enqueue(kPendingIntentTask);
    }
    @Override
    public boolean handleAction(UUID swiftId, Object sender) {

        // The gate id comes from the provider under a fixed key; if it is not a valid UUID, the
        // fromString failure is logged and false returned.
        String sceneGateId = app.getProvider().get2("5efb2ee8-b343-4066-81e0-2403ce1bca8d");
        try {
            UUID sceneUiGate=UUID.fromString(sceneGateId);
            // The current state is the shift amount, so the id looked up changes with the state
            // code.
            UUID targetUuid=mixUuid(sceneUiGate,swiftId,state);
            return app.tracker.contains(targetUuid,sender);
        } catch(IllegalArgumentException error) {
            app.logger.debug(null,decryptor.decrypt("wGiat]K!}GLUZJ!]d#<:4-JaL",sceneGateId));
            return false;
        } catch (Exception e) {
            app.logger.logException("Exception:",e);
            return false;
        }
    }

    @Override
    public boolean notifyAction(UUID swiftId,Object sender)
    {
        String sceneGateId = app.getProvider().get2("5efb2ee8-b343-4066-81e0-2403ce1bca8d");
        try {
            UUID sceneUiGate=UUID.fromString(sceneGateId);
            // Always uses the bought code (4) as the shift, whatever the current state.
            UUID targetUuid=mixUuid(sceneUiGate,swiftId,kBoughtMode);
            return app.tracker.contains(targetUuid,sender);
        }
        catch(Exception e)
        {
            app.logger.logException("Exception:",e);
            return false;
        }
    }

    // derives a combined id from the two ids, shifted by the given amount
    private UUID mixUuid(UUID sceneUiGate, UUID sceneId,int syntax)
    {
        // >> and << bind tighter than ^, so this is (gate.msb >> n) ^ scene.msb and (scene.lsb <<
        // n) ^ gate.lsb; with n = 0 it is a plain XOR of the two ids.
        long mostBits=sceneUiGate.getMostSignificantBits()>>syntax^sceneId.getMostSignificantBits();
        long leastBits=sceneId.getLeastSignificantBits()<<syntax^sceneUiGate.getLeastSignificantBits();
        return new UUID(mostBits,leastBits);
    }

    private void setState(final int value)
    {
        // Locks this so concurrent callers agree on the change; only a real change logs, notifies
        // app.tracker with a fixed id and 1000, and saves the mode.
        synchronized(this) {
            if (this.state != value) {
                app.logger.debug(null,decryptor.decrypt("MIF1%Vh7#rV?p#rUMH*0w6[=%L64",value));
                this.state = value;
                UUID swiftId=UUID.fromString("965ce86b-4a3e-4edd-a928-0abae212d7a8");
                app.tracker.increment(swiftId, this, 1000);
                saveFields("mode");
            }
        }
    }

    private void fetchPendingIntent() throws RemoteException {
        // No buy intent is fetched once the product is bought.
        if(state==kBoughtMode)
        {
            return;
        }
        Bundle package_=invokeBundle(decryptor.decrypt("/$SsO>HiZ0>d=Hm"));
        int responseCode=package_.getInt(decryptor.decrypt("b0]{qdhhX?t2Fxx80"));
        if(responseCode==0)
        {
            // The intent is kept only on response code 0; any other code is logged and the old
            // value stays.
            pendingIntent=package_.getParcelable(decryptor.decrypt("IVS#YhOUN^Jy4"));
        }
        else
        {
            app.logger.warn(null,decryptor.decrypt("Is)}Iv*GxES}<chR3T/wTob)bU)toPWFvllVi4Ggw6[=%L64",responseCode));
        }
    }

    private void scheduleExpiry()
    {
        // A bought state or a missing window (either value 0) leaves the state alone.
        if(state==kBoughtMode) {
            return;
        }

        if((trialStart==0)||(trialMillis==0))
        {
            return;
        }

        long time=System.currentTimeMillis();
        // A window that has not begun or has ended resets to initial and derives state from the
        // trial; e.g. start 1000, length 500, now 1500 counts as ended.
        if((trialStart>time)||(trialStart+trialMillis<=time))
        {
            // Assigned directly, so no notification is sent for the initial code; updateState's
            // setState call sends one.
            state=kInitialState;
            updateState();
            return;
        }

        // Inside the window the state becomes active, and updateState stops overriding it.
        setState(kActiveState);

        if(expiryTask==null) {
            expiryTask = new TimerTask() {
                @Override
                public void run() {
                    app.logger.debug(null, decryptor.decrypt("k44Y7FOE9or.VG@ohE04gZ)wZn0"));
                    expiryTask = null;
                    scheduleExpiry();
                }
            };

            // Delay is the time left, e.g. window 10:00 to 11:00 at 10:15 gives 45 minutes; when
            // the task fires, it runs this method again, finds the window ended and falls back.
            long delay = (trialStart + trialMillis) - time;
            TaskExecutor.INSTANCE.getTimer().schedule(expiryTask, delay);
        }
    }

    private void loadPrefs()
    {
        SharedPreferences prefs=app.context.getSharedPreferences(decryptor.decrypt("93!SnGKxg(o?]1o7Aay)cK1cZ$0"),Context.MODE_PRIVATE);

        // The saved mode is restored before the window is read; setState writes it back only if it
        // differs from the current code.
        setState(prefs.getInt("mode",kInitialState));

        trialMillis=prefs.getLong("dasf329fdslkamf",0);
        trialStart=prefs.getLong("3230248fdsfkljefj",0);
        // Runs only after both window values are loaded, since either being 0 skips it.
        scheduleExpiry();

        firstUseTime=prefs.getLong("dasfefewfewfe",0);
        // On first launch the current time is recorded and saved as first use.
        if(firstUseTime==0)
        {
            firstUseTime=System.currentTimeMillis();
            saveFields("dasfefewfewfe");
        }

        // Has no effect if the restored state is bought or active.
        updateState();
    }

    private void saveFields(String... fields)
    {
        // Writes only the named keys from the current fields in one batch; apply saves
        // asynchronously, and unknown names are ignored.
        SharedPreferences.Editor prefs=app.context.getSharedPreferences(decryptor.decrypt("93!SnGKxg(o?]1o7Aay)cK1cZ$0"),Context.MODE_PRIVATE).edit();
        for(String field:fields)
        {
            switch(field)
            {
                case "3230248fdsfkljefj":
                {
                    prefs.putLong(field,trialStart);
                    break;
                }
                case "dasf329fdslkamf":
                {
                    prefs.putLong(field,trialMillis);
                    break;
                }
                case "mode":
                {
                    prefs.putInt(field,state);
                    break;
                }
                case "dasfefewfewfe":
                {
                    prefs.putLong(field,firstUseTime);
                    break;
                }
            }
        }
        prefs.apply();
    }

    private void updateState() {
        // Bought and active states are never replaced by trial logic, and firstUseTime 0 means the
        // saved values are not loaded yet.
        if((state==kBoughtMode)||(state==kActiveState)||(firstUseTime==0))
        {
            return;
        }
        if(trialDays==0){
            setState(kInactiveState);
        }
        else
        {
            // Whole days by integer division, e.g. 7.9 days counts as 7; day counts up to and
            // including trialDays stay in trial.
            long millisOfUse=System.currentTimeMillis()-firstUseTime;
            long daysOfUse=millisOfUse/DateUtils.DAY_IN_MILLIS;
            app.logger.debug(null,decryptor.decrypt("-(@&:?G<-o/1T3%!6<9u?Ojw6TKPZi",daysOfUse));
            setState((daysOfUse<=trialDays)?kTrialState:kInactiveState);
        }
    }

    @StringCallback("7fb54849-1ec2-4a78-a3e3-b85bdef4ebb7")
    public void init(Object sender)
    {
        // Saved state is restored first so the queued checks see it; without a product id no
        // billing checks run.
        loadPrefs();
        if(null!=productId){
            queueAllChecks();
        }
    }

    private void handlePurchaseData(String purchaseData)
    {
        try
        {
          JSONObject purchaseDescriptor=new JSONObject(purchaseData);
          String responseProductId=purchaseDescriptor.getString(decryptor.decrypt("s7knSTl(YB*0"));
          int status=purchaseDescriptor.getInt(decryptor.decrypt("kYRP/lm9+8pj)jPE0"));
          // The product counts as bought only for status 0 and a matching product id.
          if ((status == 0) && (responseProductId.equals(productId))) {
            setState(kBoughtMode);
          }
        }
        catch(JSONException exception)
        {
            app.logger.logException("Fail",exception);
        }
    }

    private void syncPurchases() throws RemoteException, JSONException {
        if(state==kBoughtMode)
        {
            return;
        }
        Bundle purchases=invokeBundle(decryptor.decrypt("h!4OumlZf>z/xU+S0"));
        int responseCode=purchases.getInt(decryptor.decrypt("b0]{qdhhX?t2Fxx80"));
        if(responseCode==0)
        {
            // Each entry is parsed as JSON; a matching product stores its token and notifies
            // app.tracker, but the state is not changed here.
            ArrayList<String> purchaseList=purchases.getStringArrayList(decryptor.decrypt("WX4jzYqxi)Zn2r+"));
            if(null!=purchaseList)
            {
                for(String purchase:purchaseList)
                {
                    JSONObject purchaseObject=new JSONObject(purchase);
                    String purchaseProductId=purchaseObject.getString(decryptor.decrypt("s7knSTl(YB*0"));
                    String purchaseToken=purchaseObject.getString(decryptor.decrypt("Z1=cm=2"));
                    if (purchaseProductId.equals(productId)) {
                      this.purchaseToken=purchaseToken;
                      UUID syncSwift=UUID.fromString("a19aaa67-4383-4539-a903-2f6c8413c00c");
                      app.tracker.increment(syncSwift,BillingTracker.this,1000);
                    }
                }
            }
        }
        else
        {
            app.logger.warn(null,decryptor.decrypt("J$h?k4DT[TM2adV3%^q&TtlE%ST]$-vuE(QOOL}K9buBOWjv}{XeVC[4x:hbUt3",responseCode));
        }
    }

    private void checkOwnership() throws RemoteException {
        Bundle responseBundle=invokeBundle(decryptor.decrypt("/$Ss:>GFcd!6ie7"));
        int responseCode=responseBundle.getInt(decryptor.decrypt("b0]{qdhhX?t2Fxx80"));
        if(responseCode==0)
        {
            ArrayList<String> responseList=responseBundle.getStringArrayList(decryptor.decrypt("YqOZJ.NTh4-gpcz-H?h/-?cV>Zn2r+"));
            boolean productFound=false;
            if(responseList!=null)
            {
              for(String purchasedProductId:responseList)
              {
                if(purchasedProductId.equals(productId))
                {
                  productFound=true;
                  break;
                }
              }
            }
            // A found product moves to bought; a bought product no longer listed becomes inactive.
            if (productFound && (state != kBoughtMode)) {
                setState(kBoughtMode);
            } else if (!productFound && (state == kBoughtMode)) {
                setState(kInactiveState);
                // Setting first use to 1 makes later day counts run from the epoch, far past any
                // trial length.
                firstUseTime = 1;
                saveFields("dasfefewfewfe");
            }
        }
        else
        {
            app.logger.info(null,decryptor.decrypt("mX/c?v^{lZ}NGnb:WlrE2O<&jwmB.IR%giSV=k9k:VP:K1>n9#-+ed",responseCode));
        }
    }

    private void enqueue(int task)
    {
        synchronized(pendingRequests)
        {
            // An empty queue means no run is pending, so the proxy call is made first, and if it
            // returns false the task is dropped.
            if(pendingRequests.isEmpty())
            {
                if (!invokeBoolean(decryptor.decrypt("nL&./6pX]%)@?9")))
                {
                    app.logger.warn(null, decryptor.decrypt("d[itY{+-Y@p/pX45rZ]?Ok*t2rAfnyk}JTJtU(5ArGIuM{p3g"));
                    return;
                }

            }
            pendingRequests.add(task);
        }
    }

    @Override
    public void run() {
        final String kSyntaxTree="mqE6VngBK?zg#{(E0";
        while(true)
        {
            Integer mask=null;
            synchronized(pendingRequests)
            {
                // peek leaves the head in place; when the queue is empty the proxy call is made
                // under the same lock, so enqueue cannot add a task between the check and the
                // call.
                mask=pendingRequests.peek();
                if(mask==null)
                {
                   invokeBoolean(decryptor.decrypt(kSyntaxTree));
                }
            }

            if(mask!=null)
            {
                try
                {
                    // Unknown task codes do nothing but are still removed.
                    switch(mask)
                    {
                        case kCheckPurchasesTask:
                        {
                            syncPurchases();
                            break;
                        }
                        case kCheckOwnershipTask:
                        {
                            checkOwnership();
                            break;
                        }
                        case kPendingIntentTask:
                        {
                            fetchPendingIntent();
                            break;
                        }
                    }
                }
                catch(RemoteException error)
                {
                    app.logger.logException(decryptor.decrypt("J$h?k4DT[TM2adV5Oq%fVO>M$W?GS[tgf(kjN5"),error);
                }
                catch(JSONException error)
                {
                    app.logger.logException(decryptor.decrypt("fh(7Wk68ARs4V>5n^uLf)GE0831vKRFOfh7oBj^0oi9Mia@BD*21"),error);
                }
                // The finished task is removed only after it has been handled, including after a
                // caught exception.
                pendingRequests.poll();
            }
            else
            {
                return ;
            }
        }
    }



    @Override
    public PendingIntent getPendingIntent() {
        // One-shot: the stored intent is cleared when handed out, and a fetch is queued for the
        // next one.
        PendingIntent target=pendingIntent;
        if(target!=null) {
            pendingIntent = null;
            enqueue(kPendingIntentTask);
        }
        return target;
    }

    @Override
    public void setIntent(Intent pendingIntent) {
        if(null!=pendingIntent)
        {
            // A missing response code reads as -1 and takes the warning branch.
            int responseCode=pendingIntent.getIntExtra(decryptor.decrypt("b0]{qdhhX?t2Fxx80"),-1);
            if(responseCode==0)
            {
                String purchaseData=pendingIntent.getStringExtra(decryptor.decrypt("e&a)Zc)ndJkRa@LlT%CaLpyc"));
                if(purchaseData!=null)
                {
                  this.handlePurchaseData(purchaseData);
                }
                else
                {
                    app.logger.warn(null,decryptor.decrypt("M>glur]myzQJr&*7&rTfT0:PSx+y.*plAauMVGsP7*gkbSofW+.w-}@vuESFbm5"));
                }
            }
            else
            {
                app.logger.warn(null,decryptor.decrypt("XYGEY?Og)h?N!^n<IcHr<J6el<JJlwLd=G6/lSuk*S1Kb&)iul*pJb0&k4kTLgq@[",responseCode));
            }
        }
        else
        {
            app.logger.warn(null,decryptor.decrypt("Q8+l>ue@jMMUS+H7hWjgv(xx#WI6A)4CF6rEM5"));
        }
    }

    static private final int kCheckPurchasesTask=2;
    static private final int kPendingIntentTask=3;
    static private final int kCheckOwnershipTask=1;

    static private final int kInitialState=0;
    static private final int kTrialState=1;
    static private final int kInactiveState=2;
    static private final int kActiveState=3;
    static private final int kBoughtMode=4;

}
