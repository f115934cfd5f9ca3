/*
 * Starts the MIDlet through MicroEmulator's Common instead of Headless.main, so the emulator
 * context can be replaced by a proxy. The proxy records the address of a platformRequest call in
 * the static requested and answers false; every other call goes on to the headless phone's own
 * context. With wap.jad the main menu gains a sixth row, which asks first. The right soft key
 * accepts, and the test then waits for the MIDlet to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * With MoreGames_Impl=wap the entry asks first, then hands MoreGames_WAP_URI to the phone's
 * browser and ends the MIDlet. The headless phone's own context is wrapped to see the request.
 */
public class MoreGamesWapTest {
    static String requested;

    @Test
    public void yesOpensTheAddressAndEndsTheMidlet() throws Exception {
        // Headless keeps its context in a private field; reflection reads the one a new Headless
        // builds, which serves as the real phone behind the proxy.
        Field field = Headless.class.getDeclaredField("context");
        field.setAccessible(true);
        final EmulatorContext phone = (EmulatorContext) field.get(new Headless());
        EmulatorContext context = (EmulatorContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {EmulatorContext.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            requested = (String) args[0];
                            return Boolean.FALSE;
                        }
                        // Any other method runs on the real context with the same arguments.
                        return method.invoke(phone, args);
                    }
                });
        Common common = new Common(context);
        // The arguments mirror Phone.start's, with record stores in memory and wap.jad as the
        // properties file; the device entry names MicroEmulator's default device.
        common.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--usesystemclassloader", "EANCAAFB08Midlet",
                "--propertiesjad", "src/test/resources/wap.jad")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        Phone.waitForState(3);
        assertEquals(6, GameLoop.itemCount);
        Phone.choose(5);
        // State 17 is the question that comes before the address is opened.
        Phone.waitForState(17);
        Phone.press(Phone.RIGHT_SOFT);
        // The MIDlet may end after the key press returns, so the test polls for up to 5 s until
        // MIDletBridge gives no context for the instance.
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext(EANCAAFB08Midlet.instance) != null && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
        assertEquals("http://localhost/games", requested);
        assertNull(MIDletBridge.getMIDletContext(EANCAAFB08Midlet.instance));
    }
}
