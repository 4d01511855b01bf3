/*
 * Carries device callbacks across the app as broadcast intents. On the sending side, each
 * DeviceCallback call becomes an intent whose action names a CallbackEvent, with an optional
 * Parcelable and two int arguments, and the intent goes only to this app's package. On the
 * receiving side, a Receiver registered for every event action checks a per-process token,
 * rebuilds the call from the intent and invokes its stored listener; AsyncReceiver does the same
 * on a Handler's thread and synchronizes its listener access. The two parcel classes carry values
 * that do not fit in the int arguments. A listener gets nothing until register has run, and
 * sendEvent sends nothing once detach has cleared the context.
 */
package com.milerio.stdio.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import app.compat.IntentUtils;

import com.milerio.commons.logger.LoggerFactory;

import app.stdio.event.DeviceEvent;

import app.stdio.callback.DeviceCallback;

import com.milerio.stdio.device.DeviceState;

/**
 * Device callback implementation that forwards every callback as a broadcast intent.
 */
@SuppressWarnings ("javadoc")
public class StdIOCallback implements DeviceCallback
{
    /** Enumeration of callback events. */
    public static enum CallbackEvent
    {
        /**
         * Each constant becomes an intent action through IntentUtils.enumKey, which both sendEvent
         * and register use, so sender and filter agree; dispatch turns the action back into a
         * constant with IntentUtils.parseEnum.
         */
        ERROR,
        STATE_CHANGED,
        CONNECTING,
        CONNECTED,
        CONNECTION_FAILED,
        CONNECTION_LOST,
        CLIENT_CONNECTED,
        CLIENT_DISCONNECTED,
        DATA_RECEIVED,
        DATA_SENT
    }


    /**
     * Broadcast receiver that receives the callback broadcasts and passes them to the registered listener.
     */
    public static class Receiver extends BroadcastReceiver
    {
        /**
         * Used by register and unregister to add and remove this receiver; AsyncReceiver's
         * constructor leaves it null, and register calls registerReceiver on it, so it must be set
         * before register.
         */
        public Context context;
        /**
         * Set by register only after registerReceiver returns, and cleared by unregister;
         * onReceive ignores every broadcast while it is null.
         */
        public DeviceCallback listener;


        public Receiver( final Context context )
        {
            this.context = context;
            this.listener = null;
        }


        /**
         * Dispatch broadcast intents to calls onto a {@link DeviceCallback} instance.
         * 
         * @param listener
         *        a {@link DeviceCallback}
         * @param intent
         *        the broadcast intent
         */
        public void dispatch( final DeviceCallback listener, final Intent intent )
        {
            // Only intents built by sendEvent in this same process carry this token, because it is
            // a random UUID created once when the class loads; an intent with a matching action
            // but no token or another token is ignored.
            if( !SESSION_TOKEN.equals( intent.getStringExtra( EXTRA_TOKEN ) ) )
            {
                return;
            }
            // The action string maps back to the CallbackEvent that sendEvent encoded with
            // enumKey.
            final CallbackEvent event = IntentUtils.parseEnum( CallbackEvent.class, intent.getAction() );
            // Null for CONNECTED, CONNECTING, DATA_RECEIVED and STATE_CHANGED, which send no
            // object; the other cases cast it to the type their sending method put in:
            // ClientInfoParcel, ByteCountParcel or DeviceEvent.
            final Parcelable parcel = intent.getParcelableExtra( EXTRA_OBJECT );
            // A missing int extra reads as 0; every sender puts both ints, using 0 where an event
            // has no second value.
            final int arg1 = intent.getIntExtra( EXTRA_ARG1, 0 );
            final int arg2 = intent.getIntExtra( EXTRA_ARG2, 0 );

            if( listener != null )
            {
                // In every case arg1 is the device id; arg2 holds the attempt number, received
                // byte count, bytes sent or state ordinal, depending on the event.
                switch( event )
                {
                case CLIENT_CONNECTED:
                    listener.onClientConnected( arg1, ClientInfoParcel.getAddress( (ClientInfoParcel) parcel ) );
                    break;

                case CLIENT_DISCONNECTED:
                    listener.onClientDisconnected( arg1, ClientInfoParcel.getAddress( (ClientInfoParcel) parcel ) );
                    break;

                case CONNECTED:
                    listener.onConnected( arg1 );
                    break;

                case CONNECTING:

                    listener.onConnecting( arg1, arg2 );
                    break;

                case CONNECTION_FAILED:
                    listener.onConnectionFailed( arg1, (DeviceEvent) parcel );
                    break;

                case CONNECTION_LOST:
                    listener.onConnectionLost( arg1, (DeviceEvent) parcel );
                    break;

                case DATA_RECEIVED:
                    listener.onDataReceived( arg1, arg2 );
                    break;

                case DATA_SENT:
                    // The total count travels in the parcel and the sent count in arg2:
                    // onDataSent(3, 100, 40) is sent as ByteCountParcel(100) with arg1 3 and arg2
                    // 40, and arrives here as onDataSent(3, 100, 40).
                    listener.onDataSent( arg1, ByteCountParcel.getByteCount( (ByteCountParcel) parcel ), arg2 );
                    break;

                case ERROR:
                    listener.onError( arg1, (DeviceEvent) parcel );
                    break;

                case STATE_CHANGED:
                    // arg2 is the ordinal that onStateChanged sent, so the state constant with
                    // ordinal 2 is sent as 2 and comes back as values()[2]; this relies on sender
                    // and receiver using the same DeviceState.
                    listener.onStateChanged( arg1, DeviceState.values()[arg2] );
                    break;

                default:
                    break;
                }
            }
        }


        /**
         * Registers for all CallbackEvent actions and stores the listener. The call does nothing
         * while a listener is already stored or when the given one is null, so a second listener
         * takes effect only after unregister.
         */
        public void register( final DeviceCallback listener )
        {
            if( (this.listener == null) && (listener != null) )
            {
                // The filter is built from values(), so adding a CallbackEvent constant adds its
                // action here with no further change.
                IntentFilter intents = new IntentFilter();
                for( CallbackEvent e : CallbackEvent.values() )
                {
                    intents.addAction( IntentUtils.enumKey( e ) );
                }
                // The receiver is live before the listener is stored; onReceive drops anything
                // that arrives in between.
                // From Android 13 a receiver of the app's own broadcasts says it is not exported.
                if( Build.VERSION.SDK_INT >= 33 )
                {
                    context.registerReceiver( this, intents, Context.RECEIVER_NOT_EXPORTED );
                }
                else
                {
                    context.registerReceiver( this, intents );
                }
                this.listener = listener;
            }
        }


        /**
         * A call with no stored listener does nothing. The listener is cleared even when
         * unregisterReceiver throws IllegalArgumentException for a receiver the context does not
         * know, so register can run again afterwards.
         */
        public void unregister()
        {
            if( listener != null )
            {
                try
                {
                    context.unregisterReceiver( this );
                }
                catch( IllegalArgumentException exc )
                {
                    // receiver was not registered
                    exc.printStackTrace();
                }
                listener = null;
            }
        }


        /**
         * Registered without a handler, this runs on the main thread; the null check drops
         * broadcasts that arrive before register stores the listener or after unregister clears
         * it.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            if( listener != null )
            {
                dispatch( listener, intent );
            }
        }
    }


    /**
     * Receiver whose broadcasts are delivered on the thread of its handler.
     */
    public static class AsyncReceiver extends Receiver
    {
        /**
         * Passed to registerReceiver as the scheduler, so onReceive runs on this handler's thread;
         * a null handler means the main thread.
         */
        public Handler handler;


        /**
         * Works like Receiver.register but delivers through handler and requires no sender
         * permission; it is synchronized with unregister and onReceive, so these never interleave
         * on one receiver.
         */
        @Override
        public synchronized void register( final DeviceCallback listener )
        {
            if( (this.listener == null) && (listener != null) )
            {
                IntentFilter intents = new IntentFilter();
                for( CallbackEvent e : CallbackEvent.values() )
                {
                    intents.addAction( IntentUtils.enumKey( e ) );
                }
                if( Build.VERSION.SDK_INT >= 33 )
                {
                    // The null argument is the broadcast permission: no permission is required of
                    // the sender.
                    context.registerReceiver( this, intents, null, handler, Context.RECEIVER_NOT_EXPORTED );
                }
                else
                {
                    context.registerReceiver( this, intents, null, handler );
                }
                this.listener = listener;
            }
        }


        @Override
        public synchronized void unregister()
        {
            if( listener != null )
            {
                try
                {
                    context.unregisterReceiver( this );
                }
                catch( IllegalArgumentException exc )
                {
                    // receiver was not registered
                    exc.printStackTrace();
                }
                listener = null;
            }
        }


        /**
         * Holding the monitor during dispatch means unregister waits until a running dispatch
         * returns, so the listener cannot be cleared halfway through a call.
         */
        @Override
        public synchronized void onReceive( Context context, Intent intent )
        {
            if( listener != null )
            {
                dispatch( listener, intent );
            }
        }


        /**
         * Passes a null context to Receiver; context and handler have to be assigned before
         * register, which calls context.registerReceiver.
         */
        protected AsyncReceiver()
        {
            super( null );
        }
    }


    // Carries a client's address and name through a Parcel; onClientConnected and
    // onClientDisconnected fill only the address and leave the name null, and dispatch reads back
    // only the address.
    public static class ClientInfoParcel implements Parcelable
    {
        public String address;
        public String name;


        public static String getAddress( ClientInfoParcel parcel )
        {
            return parcel.address;
        }


        @Override
        public int describeContents()
        {
            return 0;
        }


        /**
         * Reads in the same order writeToParcel writes; changing one order without the other would
         * swap address and name.
         */
        public void readFromParcel( final Parcel in )
        {
            address = in.readString();
            name = in.readString();
        }


        @Override
        public void writeToParcel( final Parcel out, int flags )
        {
            out.writeString( address );
            out.writeString( name );
        }


        public ClientInfoParcel( final String address, final String name )
        {
            this.address = address;
            this.name = name;
        }


        public ClientInfoParcel( final Parcel pcl )
        {
            this.readFromParcel( pcl );
        }


        /**
         * Parcelable requires this static field; getParcelableExtra in dispatch uses it to rebuild
         * the object from the intent.
         */
        public static final Parcelable.Creator<ClientInfoParcel> CREATOR = new Parcelable.Creator<ClientInfoParcel>()
        {

            @Override
            public ClientInfoParcel createFromParcel( Parcel parcel )
            {
                return new ClientInfoParcel( parcel );
            }


            @Override
            public ClientInfoParcel[] newArray( int size )
            {
                return new ClientInfoParcel[size];
            }
        };
    }


    // Wraps one int so onDataSent can pass three ints: the total byte count goes here, while the
    // device id and bytes sent use arg1 and arg2.
    public static class ByteCountParcel implements Parcelable
    {
        public int byteCount;


        public static int getByteCount( ByteCountParcel parcel )
        {
            return parcel.byteCount;
        }


        @Override
        public int describeContents()
        {
            return 0;
        }


        /**
         * Must stay in step with writeToParcel, which writes this single int.
         */
        public void readFromParcel( final Parcel in )
        {
            byteCount = in.readInt();
        }


        @Override
        public void writeToParcel( final Parcel out, int flags )
        {
            out.writeInt( byteCount );
        }


        public ByteCountParcel( final int byteCount )
        {
            this.byteCount = byteCount;
        }


        public ByteCountParcel( final Parcel pcl )
        {
            this.readFromParcel( pcl );
        }


        public static final Parcelable.Creator<ByteCountParcel> CREATOR = new Parcelable.Creator<ByteCountParcel>()
        {

            @Override
            public ByteCountParcel createFromParcel( Parcel parcel )
            {
                return new ByteCountParcel( parcel );
            }


            @Override
            public ByteCountParcel[] newArray( int size )
            {
                return new ByteCountParcel[size];
            }
        };
    }


    static
    {
        LoggerFactory.getLogger( "StdIO" );
    }

    // Extra keys are derived from this class with IntentUtils.formatEnumName, so sendEvent and
    // dispatch use identical keys.
    public static final String EXTRA_OBJECT = IntentUtils.formatEnumName( StdIOCallback.class, "EXTRA_OBJECT" );
    public static final String EXTRA_ARG1 = IntentUtils.formatEnumName( StdIOCallback.class, "EXTRA_ARG1" );
    public static final String EXTRA_ARG2 = IntentUtils.formatEnumName( StdIOCallback.class, "EXTRA_ARG2" );
    // Private, so only sendEvent writes this extra and only dispatch reads it.
    private static final String EXTRA_TOKEN = IntentUtils.formatEnumName( StdIOCallback.class, "EXTRA_TOKEN" );

    /** Per-process token that marks the broadcasts sent by this class. */
    private static final String SESSION_TOKEN = UUID.randomUUID().toString();

    // Gives sendEvent the package name and the means to broadcast; null after detach.
    public Context context;


    public StdIOCallback( Context context )
    {
        this.context = context;
    }


    // After this, sendEvent still builds intents but sends none, so device events raised later are
    // dropped without error.
    public void detach()
    {
        this.context = null;
    }


    // Builds one broadcast per call and sends it only while a context is attached; setPackage
    // limits delivery to receivers in this app's package.
    public final void sendEvent( final CallbackEvent event, final Parcelable obj, final int arg1, final int arg2 )
    {
        Intent intent = new Intent( IntentUtils.enumKey( event ) );
        intent.putExtra( EXTRA_OBJECT, obj );
        intent.putExtra( EXTRA_ARG1, arg1 );
        intent.putExtra( EXTRA_ARG2, arg2 );
        intent.putExtra( EXTRA_TOKEN, SESSION_TOKEN );
        if( context != null )
        {
            intent.setPackage( context.getPackageName() );
            context.sendBroadcast( intent );
        }
    }


    @Override
    public void onClientConnected( int deviceId, String address )
    {
        // The name is not known here, so the parcel carries only the address, with name null.
        sendEvent( CallbackEvent.CLIENT_CONNECTED, new ClientInfoParcel( address, null ), deviceId, 0 );
    }


    @Override
    public void onClientDisconnected( int deviceId, String address )
    {
        sendEvent( CallbackEvent.CLIENT_DISCONNECTED, new ClientInfoParcel( address, null ), deviceId, 0 );
    }


    @Override
    public void onConnected( int deviceId )
    {
        sendEvent( CallbackEvent.CONNECTED, null, deviceId, 0 );
    }


    @Override
    public void onConnecting( int deviceId, int attempt )
    {
        // The attempt number travels in arg2, and dispatch passes it back as the second argument
        // of onConnecting.
        sendEvent( CallbackEvent.CONNECTING, null, deviceId, attempt );
    }


    @Override
    public void onConnectionFailed( int deviceId, DeviceEvent error )
    {
        sendEvent( CallbackEvent.CONNECTION_FAILED, error, deviceId, 0 );
    }


    @Override
    public void onConnectionLost( int deviceId, DeviceEvent error )
    {
        sendEvent( CallbackEvent.CONNECTION_LOST, error, deviceId, 0 );
    }


    @Override
    public void onDataReceived( int deviceId, int byteCount )
    {
        sendEvent( CallbackEvent.DATA_RECEIVED, null, deviceId, byteCount );
    }


    @Override
    public void onDataSent( int deviceId, int byteCount, int byteCountSent )
    {
        // The device id and bytes sent go in the int slots and the total count in the parcel;
        // dispatch undoes this mapping for DATA_SENT.
        sendEvent( CallbackEvent.DATA_SENT, new ByteCountParcel( byteCount ), deviceId, byteCountSent );
    }


    @Override
    public void onError( int deviceId, DeviceEvent error )
    {
        sendEvent( CallbackEvent.ERROR, error, deviceId, 0 );
    }


    @Override
    public void onStateChanged( int deviceId, DeviceState newState )
    {
        // The state is reduced to its ordinal, because the intent carries only ints here; dispatch
        // turns it back with DeviceState.values().
        sendEvent( CallbackEvent.STATE_CHANGED, null, deviceId, newState.ordinal() );
    }
}
