package com.zaltefen.cyberscript.activities;

import static org.junit.Assert.assertTrue;

import com.yalehealth.cyberscript.R;
import com.zaltefen.cyberscript.AppTest;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void signingInOpensTheMainMenuWithTheHomePharmacy() {
        MainMenu menu = signIn("jane", "Harbor2024");
        waitUntil("the pharmacy card", () -> texts(menu.getWindow().getDecorView()).toString().contains("Harbor"));
        System.out.println(texts(menu.getWindow().getDecorView()));
        assertTrue(menu.findViewById(R.id.RefillButton) != null);
    }
}
