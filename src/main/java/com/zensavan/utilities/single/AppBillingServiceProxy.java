/*
 * Binds to the Play Store billing service, keeps the connected binder as a typed interface, and
 * forwards purchase, buy-intent and SKU-details queries. Each query uses API version 3, the
 * "inapp" item type and the host package name. The connect callback runs through TaskExecutor only
 * after the binder is stored. The query methods work only between onServiceConnected and
 * onServiceDisconnected; outside that window service is null.
 */
package com.zensavan.utilities.single;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

import lib.vending.billing.api.InAppBillingService;

public class AppBillingServiceProxy implements ServiceConnection {

    private Single root;
    private InAppBillingService service;
    private Runnable connectCallback;
    private static final String kInAppProducts = "inapp";

    public AppBillingServiceProxy(Single root, Runnable connectCallback)
    {
        this.root=root;
        this.connectCallback=connectCallback;
    }

    public boolean bindService()
    {
        // The action names the billing service, and setPackage below limits the intent to the Play
        // Store package, because Android 5 and later reject binding through an implicit service
        // intent.
        Intent intent=new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return root.context.bindService(intent,this,Context.BIND_AUTO_CREATE);
    }
    public boolean unbindService()
    {
        // Always reports true; Context.unbindService throws IllegalArgumentException if this
        // connection was never bound.
        root.context.unbindService(this);
        return true;
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.service = InAppBillingService.Stub.asInterface(service);
        // The binder is assigned first so the callback can call the query methods straight away.
        TaskExecutor.INSTANCE.executeSafely(connectCallback);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.service = null;
    }

    public Bundle getPurchases(String productId) throws RemoteException {
        // productId is not used here, and the null continuation token asks for the first page of
        // owned items only.
        return service.getPurchases(3,root.context.getPackageName(),kInAppProducts,null);
    }

    public Bundle getBuyIntent(String productId) throws RemoteException {
        // The last argument is the developer payload, sent as an empty string.
        return service.getBuyIntent(3,root.context.getPackageName(),productId,kInAppProducts,"");
    }

    public Bundle getSkyDetails(String productId) throws RemoteException {
        // The single product id is wrapped in a one-element list under the ITEM_ID_LIST key that
        // getSkuDetails reads.
        ArrayList<String> idVector=new ArrayList();
        idVector.add(productId);
        
        Bundle args=new Bundle();
        args.putStringArrayList("ITEM_ID_LIST",idVector);
        
        return service.getSkuDetails(3,root.context.getPackageName(),kInAppProducts,args);
    }
}
