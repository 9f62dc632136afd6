package de.talnolor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import de.talnolor.main.AppDriver;
import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.server.TimetableServer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;

/** The suggestions of a station field include the postal addresses of the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionAdapterTest {

    @Test
    public void aContactsAddressIsSuggestedAndResolvedToAPlace() throws ReflectiveOperationException {
        // The contacts are read once a process; this JVM's process may have read them already.
        Field contactIndex = SuggestionAdapter.class.getDeclaredField("sharedIndex");
        contactIndex.setAccessible(true);
        contactIndex.set(null, null);
        TimetableServer server = TimetableServer.start(18380);
        try {
            AppDriver driver = AppDriver.launch();
            // The platform's contacts provider holds one contact with a postal address.
            shadowOf(driver.app.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
            RoboCursor contacts = new RoboCursor();
            contacts.setColumnNames(Arrays.asList("contact_id", "display_name", "data1"));
            contacts.setResults(new Object[][] {{1L, "Anna Berger", "Lindenallee 12\nTalstadt"},
                    {2L, "Anna Lena Berger", "Bergweg 3\nTalstadt"}});
            shadowOf(driver.app.getContentResolver()).setCursor(StructuredPostal.CONTENT_URI, contacts);
            driver.runUntil(() -> driver.texts().contains("Welcome"));
            driver.click("Back");
            driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen);

            driver.click("From");
            driver.type("berg");
            assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Anna Berger\nLindenallee 12\nTalstadt]")));
            // Picked, the address is looked up and becomes the origin.
            driver.click("Anna Berger\nLindenallee 12\nTalstadt");
            assertTrue(driver.texts(), driver.runUntil(() -> driver.page() instanceof ConnectionRequestScreen
                    && driver.texts().contains("[hint: Talstadt, Lindenallee 12]")));

            // Three words: only the contact whose name matches each of them is left.
            driver.click("From");
            driver.type("anna berg lena");
            assertTrue(driver.texts(), driver.runUntil(() -> driver.texts().contains("[Anna Lena Berger\nBergweg 3\nTalstadt]")
                    && !driver.texts().contains("[Anna Berger\nLindenallee 12\nTalstadt]")));
        } finally {
            server.stop();
        }
    }
}
