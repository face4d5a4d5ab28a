package com.galbeza.apps.sicur;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.galbeza.apps.sicur.ui.phone.RegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.start();
    }

    @Test
    public void newUserIsSentToRegistration() {
        AppDriver.launch(SplashScreen.class, new Intent());

        assertEquals(RegisterActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }
}
