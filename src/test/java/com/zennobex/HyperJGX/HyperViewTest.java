/*
 * Tests HyperView's hand-off of input to the engine by calling its GL callbacks directly. Input
 * added with AddKeyEvent, AddPenEvent, OnAccEvent and appBack stays queued until onDrawFrame. A
 * frame delivers it in order and then calls update, or nativeAppBack in place of update after
 * appBack. A runs of moves is cut to its last point. Another test drives DispatchEvent while a
 * second thread adds keys, and checks that none are lost or repeated.
 */
package com.zennobex.HyperJGX;

import static org.junit.Assert.assertEquals;

import com.zennobex.enginestub.ShadowHyperApp;
import com.zennobex.HyperJGX.HyperView.KeyStub;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Under Robolectric the GL thread never gets a surface: the tests play its part.
@RunWith(RobolectricTestRunner.class)
public class HyperViewTest
{
    private HyperView view;

    @Before
    public void setUp()
    {
        ShadowHyperApp.reset();
        // A fresh view and an empty call record for each test keep queued input from leaking
        // between tests.
        view = new HyperView(RuntimeEnvironment.getApplication(), null);
    }

    private static void assertCalls(String... expected)
    {
        assertEquals(Arrays.asList(expected), ShadowHyperApp.calls());
    }

    @Test
    public void everySurfaceChangeCallsInitApp()
    {
        view.onSurfaceChanged(null, 480, 800);
        view.onSurfaceChanged(null, 800, 480);
        // Each size change, even a rotation of the same sizes, gives a new initApp.
        assertCalls("initApp(480, 800)", "initApp(800, 480)");
    }

    @Test
    public void frameDeliversQueuedInputInOrderBeforeUpdateAndOnlyOnce()
    {
        view.AddKeyEvent(KeyStub.KEYDOWN, 29);
        view.AddKeyEvent(KeyStub.KEYREPEAT, 29);
        view.AddPenEvent(KeyStub.PENDOWN, 10, 20, 1);
        view.AddKeyEvent(KeyStub.KEYUP, 29);
        // A pen event between key events keeps its place: the frame sends all four in the order
        // they were added, then update.
        view.onDrawFrame(null);
        // Reused stubs carry only the new events.
        view.AddKeyEvent(KeyStub.KEYDOWN, 30);
        view.AddPenEvent(KeyStub.PENUP, 5, 6, 0);
        view.onDrawFrame(null);
        // A frame with nothing queued sends update alone, so the first frame's events are not sent
        // again.
        view.onDrawFrame(null);
        assertCalls("onKeyEvent(0, 29)", "onKeyEvent(2, 29)", "onPenEvent(16, 10, 20, 1)", "onKeyEvent(1, 29)",
                "update()", "onKeyEvent(0, 30)", "onPenEvent(17, 5, 6, 0)", "update()", "update()");
    }

    @Test
    public void runOfMovesArrivesAsItsLastPointAfterItsOwnDown()
    {
        view.AddPenEvent(KeyStub.PENDOWN, 0, 0, 1);
        view.AddPenEvent(KeyStub.PENMOVE, 1, 1, 1);
        view.AddPenEvent(KeyStub.PENMOVE, 2, 2, 1);
        view.AddPenEvent(KeyStub.PENMOVE, 3, 3, 2);
        // The three moves become one event with the last position and pressure, 3, 3, 2, placed
        // after the down and before the up.
        view.AddPenEvent(KeyStub.PENUP, 3, 3, 0);
        view.onDrawFrame(null);
        assertCalls("onPenEvent(16, 0, 0, 1)", "onPenEvent(18, 3, 3, 2)", "onPenEvent(17, 3, 3, 0)", "update()");
    }

    @Test
    public void keysQueuedWhileFramesRunArriveEachOnceInOrder() throws InterruptedException
    {
        // The race is narrow, so many keys go through; the stand-in's printing is muted meanwhile.
        PrintStream out = System.out;
        // Each of the 3,000,000 recorded calls would print a line, so the output is sent nowhere.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        try
        {
            for(int round = 0; round < 30; round++)
            {
                ShadowHyperApp.reset();
                Thread ui = new Thread(new Runnable()
                {
                    public void run()
                    {
                        for(int i = 0; i < 100000; i++)
                            view.AddKeyEvent(KeyStub.KEYDOWN, i);
                    }
                });
                ui.start();
                // This thread plays the GL thread, sending queued keys while the other thread is
                // still adding them. The last call after the loop picks up any keys added after
                // the final pass.
                while(ui.isAlive())
                    view.DispatchEvent();
                view.DispatchEvent();
                List<String> calls = ShadowHyperApp.calls();
                // Each key i must come out at index i, and the size check rules out any sent
                // twice.
                for(int i = 0; i < 100000; i++)
                    assertEquals("onKeyEvent(0, " + i + ")", calls.get(i));
                assertEquals(100000, calls.size());
            }
        }
        finally
        {
            System.setOut(out);
        }
    }

    @Test
    public void onlyNewestTiltArrivesScaledWithZNegated()
    {
        view.OnAccEvent(1, 2, 3);
        // The second tilt replaces the first, so only (0, 0, 9.8) arrives, with z as -0.98.
        view.OnAccEvent(0, 0, 9.8f);
        view.onDrawFrame(null);
        view.onDrawFrame(null);
        assertCalls("onAccEvent(0.00, 0.00, -0.98)", "update()", "update()");
    }

    @Test
    public void backReplacesUpdateForExactlyOneFrame()
    {
        view.appBack();
        view.onDrawFrame(null);
        view.onDrawFrame(null);
        // nativeAppBack takes update's place on the first frame only; the second frame is a plain
        // update.
        assertCalls("nativeAppBack()", "update()");
    }

    @Test
    public void pauseRunsFreeAppOnTheGlThread() throws InterruptedException
    {
        view.onPause();
        // freeApp runs on the view's GL thread, so the test polls for it for up to 5 s.
        for(int i = 0; i < 100 && ShadowHyperApp.calls().isEmpty(); i++)
            Thread.sleep(50);
        assertCalls("freeApp()");
    }
}
