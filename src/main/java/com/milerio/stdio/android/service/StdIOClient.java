package com.milerio.stdio.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.log.Logger2;

import com.milerio.commons.logger.LoggerFactory;

import device.error.InvalidHandleException;
import device.error.NotConfiguredException;
import device.error.NotStartedException;
import device.error.NotStoppedException;
import device.error.ServiceNotConnectedException;
import device.error.StatusException.Status;
import device.error.UnexpectedException;

import java.util.Objects;

import ipc.DeviceResult;

import app.stdio.callback.DeviceCallback;
import app.stdio.callback.StdIoListener;

import stdio.device.DeviceSettings;
import com.milerio.stdio.device.DeviceState;

/**
 * Service infrastructure for binding to the StdIOLocalService and for callback registration. Supplies
 * methods for device configuration, device lifecycle control and data read operation.
 */
@SuppressWarnings ( "javadoc" )
public class StdIOClient
{
    public static final Logger2 log = LoggerFactory.getLogger( "StdIO" );

    /** The application context. */
    public final Context context;

    /** A reference to the service. Used to call public methods on StdIOLocalService. */
    public StdIOLocalService service;

    /** The current state of the service connection. */
    public ConnectionState state;

    /** The listener notified when the service is connected or disconnected. */
    public final StdIoListener listener;

    /** True while bound to the service. */
    public boolean bound;

    /** The receiver object used to receive the StdIOLocalService's callbacks. */
    public final StdIOCallback.Receiver receiver;


    public StdIOClient( final Context context, final StdIoListener listener )
    {
        this.context = context;
        this.service = null;
        this.listener = listener;
        this.state = ConnectionState.DISCONNECTED;
        this.bound = false;
        // The plain Receiver delivers callbacks on the main thread of this context.
        this.receiver = new StdIOCallback.Receiver( context );
    }


    public int addDevice( DeviceSettings settings ) throws ServiceNotConnectedException, UnexpectedException
    {
        // service is non-null only while CONNECTED, so every device call checks the state first.
        if( state != ConnectionState.CONNECTED )
        {
            throw new ServiceNotConnectedException();
        }
        Objects.requireNonNull( settings, "No device settings!" );
        // The service gets a new DeviceSettings built from the caller's object, not the caller's
        // instance itself.
        DeviceResult ret = service.addConnection( new DeviceSettings( settings ) );
        // Only UNEXPECTED is mapped here; any other status returns the handle.
        if( ret.getStatus() == Status.UNEXPECTED )
        {
            throw new UnexpectedException();
        }
        return ret.getHandle();
    }


    public void updateDevice( int handle, DeviceSettings settings ) throws NotStoppedException, InvalidHandleException, ServiceNotConnectedException, UnexpectedException
    {
        if( state != ConnectionState.CONNECTED )
        {
            throw new ServiceNotConnectedException();
        }
        Objects.requireNonNull( settings, "No device settings!" );
        DeviceResult ret = service.replaceConnection( handle, new DeviceSettings( settings ) );
        if( ret.getStatus() == Status.INVALID_HANDLE )
        {
            throw new InvalidHandleException();
        }
        if( ret.getStatus() == Status.DEVICE_NOT_STOPPED )
        {
            throw new NotStoppedException();
        }
        if( ret.getStatus() == Status.UNEXPECTED )
        {
            throw new UnexpectedException();
        }
    }


    /**
     * Binds to the local service.
     * 
     * @return true if the binding was started
     */
    public boolean bind()
    {
        log.debug( "StdIOClient.bind()" );
        // A second bind while bound does nothing and reports true.
        if( !bound )
        {
            Intent startServiceIntent = new Intent( context, StdIOLocalService.class );
            // BIND_AUTO_CREATE creates the service if it is not running. On failure, bound stays
            // false and state stays DISCONNECTED.
            bound = context.bindService( startServiceIntent, connection, Context.BIND_AUTO_CREATE );
            if( bound )
            {
                // Device calls throw ServiceNotConnectedException until onServiceConnected moves
                // the state to CONNECTED.
                state = ConnectionState.CONNECTING;
                log.debug( "StdIOClient.CONNECTING" );
            }
            else
            {
                log.error( "Cannot bind to service %s!", StdIOLocalService.class.getSimpleName() );
            }
        }
        return bound;
    }


    /**
     * Defines callbacks for service binding. Passed to {@link Context#bindService bindService}.
     */
    public ServiceConnection connection = new ServiceConnection()
    {
        /**
         * Called when the connection with the service has been established. The service runs in this
         * process, so its IBinder is cast to the local binder class.
         * 
         * @param className
         *        the name of the connected service
         * @param binder
         *        the service's binder object
         */
        @Override
        public void onServiceConnected( ComponentName className, IBinder binder )
        {
            // The cast holds only because the service runs in this process and returns a
            // LocalBinder.
            StdIOLocalService.LocalBinder b = (StdIOLocalService.LocalBinder) binder;
            service = b.getService();
            state = ConnectionState.CONNECTED;

            StdIOClient.log.debug( "StdIOClient.CONNECTED" );

            if( listener != null )
            {
                listener.onServiceConnected();
            }
        }


        /**
         * Called when the connection with the service has been lost.
         * 
         * @param arg0
         *        the name of the disconnected service
         */
        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            // bound stays true: the binding remains registered and the system calls
            // onServiceConnected again if the service comes back.
            state = ConnectionState.DISCONNECTED;
            service = null;
            StdIOClient.log.debug( "StdIOClient.DISCONNECTED" );

            if( listener != null )
            {
                listener.onServiceDisconnected();
            }
        }
    };


    public byte[] readData( int handle ) throws NotStartedException, InvalidHandleException, ServiceNotConnectedException
    {
        if( state != ConnectionState.CONNECTED )
        {
            throw new ServiceNotConnectedException();
        }
        // Always asks the service for an asynchronous read.
        DeviceResult ret = service.readBytes( handle, true );
        if( ret.getStatus() == Status.INVALID_HANDLE )
        {
            throw new InvalidHandleException();
        }
        if( ret.getStatus() == Status.DEVICE_NOT_STARTED )
        {
            throw new NotStartedException();
        }
        return ret.getData();
    }


    public DeviceState getStatus( int handle ) throws InvalidHandleException, ServiceNotConnectedException
    {
        if( state != ConnectionState.CONNECTED )
        {
            throw new ServiceNotConnectedException();
        }
        DeviceResult ret = service.getStatus( handle );
        if( ret.getStatus() == Status.INVALID_HANDLE )
        {
            throw new InvalidHandleException();
        }
        return ret.getState();
    }


    /**
     * Registers a callback handler
     * 
     * @param listener
     *        the listener to be called with the broadcast callbacks
     */
    public void addListener( DeviceCallback listener )
    {
        // Only the first listener is registered; later calls are ignored until unregister.
        receiver.register( listener );
    }


    public DeviceSettings getSettings( int handle ) throws InvalidHandleException, ServiceNotConnectedException
    {
        if( state != ConnectionState.CONNECTED )
        {
            throw new ServiceNotConnectedException();
        }
        DeviceResult ret = service.getSettings( handle );
        if( ret.getStatus() == Status.INVALID_HANDLE )
        {
            throw new InvalidHandleException();
        }
        return ret.getSettings();
    }


    public void startDevice( int handle ) throws NotConfiguredException, NotStoppedException, InvalidHandleException, ServiceNotConnectedException
    {
        if( state != ConnectionState.CONNECTED )
        {
            throw new ServiceNotConnectedException();
        }
        DeviceResult ret = service.startDevice( handle );
        if( ret.getStatus() == Status.INVALID_HANDLE )
        {
            throw new InvalidHandleException();
        }
        if( ret.getStatus() == Status.DEVICE_NOT_CONFIGURED )
        {
            throw new NotConfiguredException();
        }
        if( ret.getStatus() == Status.DEVICE_NOT_STOPPED )
        {
            throw new NotStoppedException();
        }
    }


    public void stopDevice( int handle ) throws NotStartedException, InvalidHandleException, ServiceNotConnectedException
    {
        if( state != ConnectionState.CONNECTED )
        {
            throw new ServiceNotConnectedException();
        }
        DeviceResult ret = service.stopDevice( handle );
        if( ret.getStatus() == Status.INVALID_HANDLE )
        {
            throw new InvalidHandleException();
        }
        if( ret.getStatus() == Status.DEVICE_NOT_STARTED )
        {
            throw new NotStartedException();
        }
    }


    public void unbind()
    {
        log.debug( "StdIOClient.unbind()" );
        if( bound )
        {
            // unbindService does not trigger onServiceDisconnected, so the state is reset here and
            // listener.onServiceDisconnected is not called.
            context.unbindService( connection );
            bound = false;
            state = ConnectionState.DISCONNECTED;
            service = null;

            log.debug( "StdIOClient.DISCONNECTED" );
        }
    }


    public void unregister()
    {
        // Separate from unbind: callbacks keep arriving after unbind until this is called.
        receiver.unregister();
    }
}
