package com.welretia.example;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() {
        System.out.println("job " + System.getProperty("job") + " in " + RuntimeEnvironment.getApplication().getPackageName());
    }

    public static void main(String[] args) {
        System.setProperty("job", args.length > 0 ? args[0] : "");
        Result r = new JUnitCore().run(RunExample.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
