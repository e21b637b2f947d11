package io.onescape.cherish;

import android.view.View;
import android.widget.LinearLayout;

import io.onescape.cherish.bed.BedActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

import standin.MakerApi.Device;

public class EventsTest extends StandInTest {

    @Test
    public void aBedStateActionArrivesAsAPinpointEventWithItsAttribute() {
        signUp("events1", "password1", "+821055550801");
        Device bed = new Device("ev-1", true);
        bed.type = "motion";
        bed.name = "안방 침대";
        server.users.get("events1").beds.put(bed.id, bed);
        MainActivity main = signIn("events1", "password1");
        waitFor(() -> Warehouse.getInstance().bedList != null);
        main.findViewById(R.id.beds).findViewById(R.id.button5).performClick();
        BedActivity screen = next(main, BedActivity.class);
        View button = ((LinearLayout) screen.findViewById(R.id.buttons)).getChildAt(1);
        int before = server.events.size();
        button.performClick();
        waitFor(() -> button.getTag().equals(bed.state));
        // Other tests' events may still arrive meanwhile, so look for this one among the new ones.
        waitFor(() -> new ArrayList<>(server.events.subList(before, server.events.size())).stream()
                .anyMatch(e -> e.type.equals("Bed") && e.attributes.equals(Collections.singletonMap("state", bed.state))));
    }
}
