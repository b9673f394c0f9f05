/*
 * A GL surface view that acts as its own renderer and passes input to HyperApp. Input threads
 * queue key and pen events in a locked linked list, and the latest accelerometer sample is kept in
 * fields. On each frame the render thread hands these to HyperApp, then calls either its update or
 * its back handler. Drained stubs go to a free list that later Add calls reuse.
 */
package com.zennobex.HyperJGX;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HyperView extends GLSurfaceView implements GLSurfaceView.Renderer{

    /**
     * One queued input record; iEvent decides which fields count: iKey for key codes, and x, y and
     * size for pen codes.
     */
    public class KeyStub
    {
        public static final int KEYDOWN = 0x00;
        public static final int KEYUP = 0x01;
        public static final int KEYREPEAT = 0x02;
        public static final int PENDOWN = 0x10;
        public static final int PENUP = 0x11;
        public static final int PENMOVE = 0x12;
        public static final int ACC = 0x20;

        public int iKey = 0;
        public int iEvent = -1;
        public int x = 0;
        public int y = 0;
        public int size = 0;
        public KeyStub oNext = null; 
    }

    // Acc
    private float fAccX = 0.0f;
    private float fAccY = 0.0f;
    private float fAccZ = 0.0f;
    private boolean bRecvAccEvent = false;
    /**
     * Volatile because appBack is called off the render thread while onDrawFrame reads and clears
     * the flag.
     */
    private volatile boolean bAppBack = false;
    
    // key event
    private KeyStub oKeyStubFirst = null;
    /**
     * A tail pointer lets events append in constant time; first and last are both null when the
     * queue is empty.
     */
    private KeyStub oKeyStubLast = null;
    private KeyStub oKeyStubFree = null;
    private final Object oKeyStubLock = new Object();

    public HyperView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // With itself as renderer, onSurfaceChanged and onDrawFrame run on the GL thread, so every
        // HyperApp call made here happens there.
        setRenderer(this);
        setFocusable(true);
    }

    public void AddKeyEvent(int iEvent, int iKey)
    {
        synchronized(oKeyStubLock)
        {
            // Reuses a stub from the free list, allocating only when that list is empty.
            if(oKeyStubFree == null)
                oKeyStubFree = new KeyStub();
            KeyStub stub = oKeyStubFree;
            oKeyStubFree = oKeyStubFree.oNext;

            stub.iEvent = iEvent;
            stub.iKey = iKey;
            stub.oNext = null;

            if(oKeyStubLast != null)
                oKeyStubLast.oNext = stub;

            oKeyStubLast = stub;
            if(oKeyStubFirst == null)
                oKeyStubFirst = stub;
        }
    }
    
    public void AddPenEvent(int iEvent, int x, int y, int iPressure)
    {
    	// Moves are merged: if the tail is already a PENMOVE, its values are overwritten instead
    	// of a new stub being added. For example, moves to (10,10) and then (12,14) before one
    	// frame deliver a single PENMOVE at (12,14).
    	if(iEvent == KeyStub.PENMOVE)
    	{
    		// 移动事件特殊处理
    		synchronized(oKeyStubLock)
            {
    			if(oKeyStubLast != null)
    			{
    				if(oKeyStubLast.iEvent == KeyStub.PENMOVE)
    				{
    					oKeyStubLast.x = x;
    					oKeyStubLast.y = y;
    					oKeyStubLast.size = iPressure;
    					return;
    				}
    			}
            }
    	}
        // Reached for PENDOWN and PENUP, and for a move whose queue tail is not a move.
        synchronized(oKeyStubLock)
        {
            if(oKeyStubFree == null)
                oKeyStubFree = new KeyStub();
            KeyStub stub = oKeyStubFree;
            oKeyStubFree = oKeyStubFree.oNext;

            stub.iEvent = iEvent;
            stub.x = x;
            stub.y = y;
            stub.size = iPressure;
            stub.oNext = null;

            if(oKeyStubLast != null)
                oKeyStubLast.oNext = stub;

            oKeyStubLast = stub;
            if(oKeyStubFirst == null)
                oKeyStubFirst = stub;
        }
    }

    public void OnAccEvent(float x, float y, float z)
    {
        this.fAccX = x;
        this.fAccY = y;
        this.fAccZ = z;
        bRecvAccEvent = true;
    }

    public void DispatchEvent()
    {
        // Only the newest sample since the last frame is delivered, because earlier ones were
        // overwritten.
        if(bRecvAccEvent)
        {
            bRecvAccEvent = false;
            HyperApp.onAccEvent(this.fAccX / 10.0, this.fAccY / 10.0, -this.fAccZ / 10.0);
        }

        // Deliver queued events, then return the stubs to the free list
        synchronized(oKeyStubLock)
        {
            // Events are delivered in arrival order while the lock is held, so Add calls on other
            // threads wait until dispatch ends. Unknown event codes are skipped.
            for(KeyStub stub = oKeyStubFirst; stub != null; stub = stub.oNext)
            {
                switch(stub.iEvent)
                {
                case KeyStub.KEYDOWN:
                case KeyStub.KEYUP:
                case KeyStub.KEYREPEAT:
                    HyperApp.onKeyEvent(stub.iEvent, stub.iKey);
                    break;
                case KeyStub.PENDOWN:
                case KeyStub.PENUP:
                case KeyStub.PENMOVE:
                    HyperApp.onPenEvent(stub.iEvent, stub.x, stub.y, stub.size);
                    break;
                }
            }
            if(oKeyStubFree != null)
                oKeyStubFree.oNext = oKeyStubFirst;
            else
                oKeyStubFree = oKeyStubFirst;
            // Clearing both ends empties the queue, so the next Add starts a new list.
            oKeyStubFirst = null;
            oKeyStubLast = null;
        }
    }

    public void onDrawFrame(GL10 gl)
    {
        DispatchEvent();
    	// A pending back request replaces the update call for that frame.
    	if(bAppBack)
    	{
    		bAppBack = false;
    		HyperApp.nativeAppBack();
    	}
    	else
    		HyperApp.update();
    }

    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        HyperApp.initApp(width, height);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    }
    
    public void onPause() 
    {
    	// Queued so that freeApp runs on the GL thread, like the other HyperApp calls.
    	queueEvent(new Runnable()
            {
    		public void run()
    		{
    			HyperApp.freeApp();
    		}
            });
        super.onPause();
    }

    public void appBack()
    {
        bAppBack = true;
    }
};
