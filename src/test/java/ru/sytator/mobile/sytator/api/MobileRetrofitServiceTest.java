/*
 * Drives the shared MobileRetrofitService against StandInServer through StandInRule. call collects
 * each callback request's RestState and value into a Reply, and devAndGroups fetches the account's
 * camera, group and tariff list. The tests cover sign-in and token refresh, renaming, deleting and
 * placing a camera, raw error bodies from refused requests, tariff changes that depend on payment,
 * and Parcel round trips of the data objects. The order of steps inside each test matters, because
 * the service keeps the tokens set on it and later requests depend on them.
 */
package ru.sytator.mobile.sytator.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.StandInRule.call;
import static standin.StandInRule.devAndGroups;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.sytator.mobile.sytator.api.pojo.CameraInfo;
import ru.sytator.mobile.sytator.api.pojo.DevAndGroupsResponse;
import ru.sytator.mobile.sytator.api.pojo.Group;
import ru.sytator.mobile.sytator.api.pojo.LoginResponse;
import ru.sytator.mobile.sytator.api.pojo.PublicCamera;
import ru.sytator.mobile.sytator.api.pojo.TariffDetail;
import standin.StandInRule;
import standin.StandInRule.Reply;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MobileRetrofitServiceTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    /**
     * Every request below goes through this instance and the tokens stored on it.
     */
    private final MobileRetrofitService service = MobileRetrofitService.getInstance();

    @Test
    public void signInRefusesAWrongPasswordKeepsTheUidAndRefreshesTheToken() {
        // A wrong password must give ERROR with no LoginResponse and leave the service unsigned,
        // so the list request after it is refused too.
        Reply<LoginResponse> refused = call(done -> service.getAuthToken(StandInServer.LOGIN, "wrong", done::accept));
        assertEquals(RestState.ERROR, refused.state);
        assertNull(refused.value);
        assertFalse(service.isAuth());
        assertEquals(RestState.ERROR, devAndGroups().state);

        // The test stores the access token itself with setAuthToken before it checks isAuth; the
        // uid, by contrast, is expected to be set by the sign-in call.
        Reply<LoginResponse> signedIn = call(done -> service.getAuthToken(StandInServer.LOGIN, StandInServer.PASSWORD, done::accept));
        assertEquals(RestState.SUCCESS, signedIn.state);
        assertEquals(StandInServer.UID, service.getUid());
        // expire is compared as seconds, hence the factor of 1000 against currentTimeMillis; the
        // issued token must not already have expired.
        assertTrue(signedIn.value.expire * 1000 > System.currentTimeMillis());
        service.setAuthToken(signedIn.value.accessToken);
        assertTrue(service.isAuth());
        assertEquals(RestState.SUCCESS, devAndGroups().state);

        service.setRefreshToken(signedIn.value.refreshToken);
        Reply<LoginResponse> refreshed = call(done -> service.refreshAuthToken(done::accept));
        assertEquals(RestState.SUCCESS, refreshed.state);
        // A refresh must issue a different access token, and the list request must succeed with
        // it.
        assertNotEquals(signedIn.value.accessToken, refreshed.value.accessToken);
        service.setAuthToken(refreshed.value.accessToken);
        assertEquals(RestState.SUCCESS, devAndGroups().state);
        // An unknown refresh token must give ERROR rather than a new token.
        service.setRefreshToken("not-a-token");
        assertEquals(RestState.ERROR, call(done -> service.refreshAuthToken(done::accept)).state);
    }

    @Test
    public void theNextListShowsARenamedCameraNoDeletedOneAndThePublicFlag() throws Exception {
        // Every request in this test needs the signed-in state that standIn.signIn sets up.
        standIn.signIn();
        DevAndGroupsResponse list = devAndGroups().value;
        // The starting list has three cameras. The first is in group Home, and the second group's
        // parent is that group, so the groups are nested.
        assertEquals(3, list.cameras.size());
        CameraInfo hall = list.cameras.get(0);
        assertEquals("7J0AA0001", hall.getSerial());
        assertEquals("Home", hall.getGroupName());
        Group yardSide = list.groups.get(1);
        assertEquals(hall.getGroupId(), yardSide.getParent());

        assertEquals(RestState.SUCCESS, call(done -> service.editDeviceName(hall.getDevcode(), "Porch", done::accept)).state);
        // Deleting the third camera leaves two.
        assertEquals(RestState.SUCCESS, call(done -> service.deleteDevice(list.cameras.get(2).getDevcode(), done::accept)).state);
        Map<String, String> location = new HashMap<>();
        location.put("devcode", hall.getDevcode());
        location.put("latitude", "43.25");
        location.put("longitude", "76.95");
        location.put("address", "Almaty");
        // This is the public flag named in the test name; the public camera request below expects
        // the camera it is set on.
        location.put("flag", "1");
        assertEquals(RestState.SUCCESS, call(done -> service.editDeviceCoordinates(location, done::accept)).state);

        List<CameraInfo> next = devAndGroups().value.cameras;
        // After the changes the renamed camera comes first, the untouched Yard second, and the
        // deleted one is gone.
        assertEquals(2, next.size());
        assertEquals("Porch", next.get(0).getName());
        assertEquals("Yard", next.get(1).getName());
        assertEquals("43.25", next.get(0).getLatitude());
        // getPublicCameras takes a two-method callback instead of a single lambda, so it is
        // adapted here; an error fails the test at once.
        Reply<List<PublicCamera>> onMap = call(done -> service.getPublicCameras(
                new MobileRetrofitService.OnMobileRestHandler.OnPublicCamerasCallback() {
                    @Override
                    public void onSuccess(RestState state, List<PublicCamera> cameras) {
                        done.accept(state, cameras);
                    }

                    @Override
                    public void onError(String error) {
                        throw new AssertionError(error);
                    }
                }));
        // Two public cameras are expected, the first being the one just renamed.
        assertEquals(2, onMap.value.size());
        assertEquals("Porch", onMap.value.get(0).getName());
    }

    @Test
    public void refusedCallsHandOnTheRawErrorBody() throws Exception {
        standIn.signIn();
        // A serial already on the account is refused with ERROR, yet the value still carries the
        // raw JSON error body with code 400 and a message.
        Reply<String> added = call(done -> service.checkCameraSerial("7J0AA0001", done::accept));
        assertEquals(RestState.ERROR, added.state);
        assertEquals(400, new JSONObject(added.value).getInt("code"));
        assertFalse(new JSONObject(added.value).getString("message").isEmpty());
        // Code 201 comes with SUCCESS; the wizard tests treat this serial as the one that asks for
        // a reset first.
        Reply<String> elsewhere = call(done -> service.checkCameraSerial("7J0BB0002", done::accept));
        assertEquals(RestState.SUCCESS, elsewhere.state);
        assertEquals(201, new JSONObject(elsewhere.value).getInt("code"));

        String hall = devAndGroups().value.cameras.get(0).getDevcode();
        // Unpaid, the tariff change fails; after setPaid(true) the same call succeeds and the
        // camera shows tariff 19.
        Reply<String> unpaid = call(done -> service.changeTariff(hall, "19", 3, done::accept));
        assertEquals(RestState.ERROR, unpaid.state);
        standIn.setPaid(true);
        assertEquals(RestState.SUCCESS, call(done -> service.changeTariff(hall, "19", 3, done::accept)).state);
        CameraInfo changed = devAndGroups().value.cameras.get(0);
        assertEquals("19", changed.getCurrentTariffId());
        // The expected DVR limit is six days counted in minutes: 6 × 1440 = 8640.
        assertEquals(String.valueOf(6 * 1440), changed.getDvrLimit());
    }

    @Test
    public void aTariffFromTheListAndACameraWithNullPermissionsSurviveAParcel() {
        standIn.signIn();
        // The first tariff is written to a Parcel and read back, so each field checked must
        // survive writeToParcel and CREATOR in the same order.
        TariffDetail tariff = parcelled(devAndGroups().value.tariffs.get(0), TariffDetail.CREATOR);
        assertEquals("KZT", tariff.currency);
        assertEquals("4096", tariff.bitrateMax);
        assertEquals(128, tariff.bitrateAMax);
        assertEquals(1, tariff.broascastAvailable);
        // A JSON null for permissions must come back from the Parcel as an empty list; a null
        // would make isEmpty throw.
        CameraInfo camera = new Gson().fromJson("{\"devcode\":\"c1001\",\"permissions\":null}", CameraInfo.class);
        assertTrue(parcelled(camera, CameraInfo.CREATOR).getPermissions().isEmpty());
    }

    /**
     * Writes the value, rewinds to position 0 so the reader starts at the first field, and
     * rebuilds it through the creator; without setDataPosition the read would start past the end.
     */
    private static <T extends Parcelable> T parcelled(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }
}
