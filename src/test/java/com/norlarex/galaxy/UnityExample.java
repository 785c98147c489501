package com.norlarex.galaxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays Unity's part. Builds MainActivity as Android does, sends each line of the file
 * named by the system property "messages" to getNativeMessage, then prints what Unity received and
 * the plug-in's two strings. Run with: mvn -q test -Dtest=UnityExample -Dmessages=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            if (!line.isEmpty()) activity.getNativeMessage(line);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) System.out.println(item.msg);
        System.out.println("getString: " + MainActivity.getString());
        System.out.println("getStringFromJNI: " + activity.getStringFromJNI());
    }
}
