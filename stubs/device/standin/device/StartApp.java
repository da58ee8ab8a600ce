// Part of the device stand-in (stubs/device): the start command's entry, switching the phone on.
package standin.device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Powers the device on and plays the script named by -Dscript (else
 * standard input). WorkManager is instrumented so that its clock is the device's, which waits move on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "androidx.work")
public class StartApp {

    @Test
    public void play() throws Exception {
        String script = System.getProperty("script", "");
        BufferedReader in = script.isEmpty() ? new BufferedReader(new InputStreamReader(System.in)) : Files.newBufferedReader(Paths.get(script));
        Device.on().play(in, System.out);
    }
}
