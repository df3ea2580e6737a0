package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Status;
import com.drarivio.testsupport.AppTestCase;
import com.drarivio.testsupport.Result;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The server's rules the location and inbox screens rest on: filters, an empty search, another user's message. */
public class LocationsAndInboxServicesTest extends AppTestCase {

    /**
     * Awaits the call and asserts that it answered exactly one location, then gives that
     * location's name.
     */
    private static String only(Result<List<Location>> result) {
        assertEquals(1, result.await().value.size());
        return result.value.get(0).getName();
    }

    /**
     * The cast turns a success (null error) or a non-status error into an exception rather than an
     * assertion failure.
     */
    private static Status.StatusType failure(Result<?> result) {
        return ((StatusCodeException) result.await().error).getStatus().getStatusType();
    }

    @Test
    public void locationFiltersAndNotFoundAnswers() {
        // Waits for the start-up settings and then the signed-in profile, so the calls below run
        // with a session.
        waitForSettings();
        signIn("alice", "wonderland");
        Map<LocationsService.Parameter, String> params = new HashMap<>();
        params.put(LocationsService.Parameter.TYPE, "STORE");
        // TYPE and MERCHANT_ID together must narrow the seed to the one store named below.
        params.put(LocationsService.Parameter.MERCHANT_ID, "8");
        Result<List<Location>> byMerchant = new Result<>();
        LocationsService.findLocations(params, byMerchant);
        assertEquals("Savannah Outlet", only(byMerchant));

        Result<List<Location>> forEvent = new Result<>();
        LocationsService.findLocationsForEvent(3, forEvent);
        assertEquals("Midtown Store", only(forEvent));

        // The map still holds TYPE and MERCHANT_ID, so this adds a third filter; no seeded
        // location matches all three, and the answer is a failure status, not an empty list.
        params.put(LocationsService.Parameter.ZIPCODE, "30308");
        Result<List<Location>> none = new Result<>();
        LocationsService.findLocations(params, none);
        assertEquals(Status.StatusType.NO_LOCATION_FOUND, failure(none));

        // Message 3 is not this user's, and the server answers NOT_FOUND for it.
        Result<Void> othersMessage = new Result<>();
        InboxMessagesService.markMessageRead(3, othersMessage);
        assertEquals(Status.StatusType.NOT_FOUND, failure(othersMessage));
    }
}
