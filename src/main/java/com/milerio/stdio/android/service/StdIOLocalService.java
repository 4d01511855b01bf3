/*
 * Keeps StdIO devices in a list whose index is the handle given to clients, and offers add,
 * replace, start, stop, read, status and settings calls on them. Each call returns a DeviceResult
 * holding either a value or an exception instead of throwing, and every call that takes a handle
 * first checks it with isValidHandle. Clients bound from the same process reach this instance
 * through LocalBinder. onCreate makes the StdIOCallback given to each device created afterwards,
 * and onDestroy disposes all devices and detaches that callback so later events are not broadcast.
 */
package com.milerio.stdio.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.compat.IntentUtils;

import app.log.Logger2;

import com.milerio.commons.logger.LoggerFactory;

import device.error.InvalidHandleException;
import device.error.NotConfiguredException;
import device.error.NotStartedException;
import device.error.NotStoppedException;
import device.error.UnexpectedException;

import java.util.ArrayList;
import java.util.List;

import ipc.DeviceResult;

import stdio.device.DeviceSettings;
import stdio.device.StdIODevice;

/** Local service that manages StdIO devices addressed by integer handles. */
@SuppressWarnings ( "javadoc" )
public class StdIOLocalService extends Service
{
    /** Binder subclass that serves as an interface between client and service. */
    public class LocalBinder extends Binder
    {
        /**
         * A client can cast the binder to this class only when it binds from the same process,
         * where it receives this object itself.
         */
        public StdIOLocalService getService()
        {
            // return this instance of service so clients can interact with public methods
            return StdIOLocalService.this;
        }
    }


    public static final Logger2 log = LoggerFactory.getLogger( "StdIO" );
    public static final String EXTRA_START_MODE = IntentUtils.formatEnumName( StdIOLocalService.class, "EXTRA_START_MODE" );

    // Returned by every onBind, so all bound clients share one binder and one service instance.
    public final IBinder binder = new LocalBinder();


    /** The list of StdIODevice clients; the index is the device handle. */
    public final List<StdIODevice> clients = new ArrayList<StdIODevice>();

    /** The number of StdIODevice clients added. */
    public int connectionCount = 0;

    /** Broadcasts the device callbacks. */
    public StdIOCallback callback = null;


    public DeviceResult addConnection( DeviceSettings settings )
    {
        // The handle is the list size before adding, so handles count up from 0 and are not
        // reused: with devices at 0 and 1 the next one gets 2; only the clear in dispose starts
        // them again at 0.
        int handle = clients.size();
        final StdIODevice io = new StdIODevice( handle, settings, callback );
        if( clients.add( io ) )
        {
            // Counts successful adds; replaceConnection does not change it.
            connectionCount++;
            return new DeviceResult( handle );
        }
        else
        {
            return new DeviceResult( new UnexpectedException() );
        }
    }


    public DeviceResult replaceConnection( int handle, DeviceSettings settings )
    {
        if( !isValidHandle( handle ) )
        {
            return new DeviceResult( new InvalidHandleException() );
        }
        // Only a stopped device may be replaced; a device in any other state yields a result
        // holding NotStoppedException and the list stays unchanged.
        if( !clients.get( handle ).getState().isStopped() )
        {
            return new DeviceResult( new NotStoppedException() );
        }
        StdIODevice old = clients.get( handle );
        // The new device is built before the old one is disposed and then stored at the same
        // index, so callers keep using the same handle.
        StdIODevice neu = new StdIODevice( handle, settings, callback );
        old.dispose();
        clients.set( handle, neu );
        return new DeviceResult();
    }


    public boolean isValidHandle( int handle )
    {
        // A handle is valid when it indexes the list and the slot is not null; with three devices,
        // -1 and 3 are rejected and 0 to 2 accepted.
        if( (handle < 0) || (handle >= clients.size()) || (clients.get( handle ) == null) )
        {
            return false;
        }
        return true;
    }


    public void dispose()
    {
        log.debug( "StdIOService.dispose()" );

        // Every non-null device is disposed before the list is cleared, so no device is left
        // running without a handle.
        for( StdIODevice io : clients )
        {
            if( io != null )
            {
                io.dispose();
            }
        }
        clients.clear();

        // Detaching clears the callback's context, so any device event fired after this is built
        // but not broadcast.
        callback.detach();
    }


    public DeviceResult readBytes( int handle, boolean async )
    {
        if( !isValidHandle( handle ) )
        {
            return new DeviceResult( new InvalidHandleException() );
        }
        byte[] data = null;
        try
        {
            // The async flag goes straight to fetchData; a device that is not started raises
            // NotStartedException, which is returned in the result instead of thrown.
            data = clients.get( handle ).fetchData( async );
        }
        catch( NotStartedException inex )
        {
            return new DeviceResult( inex );
        }
        return new DeviceResult( data );
    }


    public DeviceResult getStatus( int handle )
    {
        if( !isValidHandle( handle ) )
        {
            return new DeviceResult( new InvalidHandleException() );
        }
        return new DeviceResult( clients.get( handle ).getState() );
    }


    public DeviceResult getSettings( int handle )
    {
        if( !isValidHandle( handle ) )
        {
            return new DeviceResult( new InvalidHandleException() );
        }
        return new DeviceResult( clients.get( handle ).getSettings() );
    }


    public DeviceResult startDevice( int handle )
    {
        if( !isValidHandle( handle ) )
        {
            return new DeviceResult( new InvalidHandleException() );
        }
        try
        {
            // Start failures for an unconfigured device or one not stopped come back inside the
            // result, each with its own exception.
            clients.get( handle ).start();
        }
        catch( NotConfiguredException ncex )
        {
            return new DeviceResult( ncex );
        }
        catch( NotStoppedException nsex )
        {
            return new DeviceResult( nsex );
        }
        return new DeviceResult();
    }


    public DeviceResult stopDevice( int handle )
    {
        if( !isValidHandle( handle ) )
        {
            return new DeviceResult( new InvalidHandleException() );
        }
        try
        {
            clients.get( handle ).stop();
        }
        catch( NotStartedException nsex )
        {
            return new DeviceResult( nsex );
        }
        return new DeviceResult();
    }


    @Override
    public IBinder onBind( Intent intent )
    {
        log.debug( "StdIOService.onBind()" );
        return binder;
    }


    @Override
    public void onCreate()
    {
        // Created here so that every device added after creation gets this callback for its
        // events.
        this.callback = new StdIOCallback( this );
    }


    @Override
    public void onDestroy()
    {
        log.debug( "StdIOService.onDestroy()" );
        this.dispose();
        super.onDestroy();
    }


    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        log.debug( "StdIOService.onStartCommand()" );
        // A starter can pick the restart mode through the EXTRA_START_MODE extra; an intent
        // without it, or a null intent, gives START_STICKY.
        return (intent != null ? intent.getIntExtra( EXTRA_START_MODE, START_STICKY ) : START_STICKY);
    }


    @Override
    public boolean onUnbind( Intent intent )
    {
        log.debug( "StdIOService.onUnbind()" );
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound; the devices stay in the list meanwhile.
        return true;
    }


    @Override
    public void onRebind( Intent intent )
    {
    }
}
