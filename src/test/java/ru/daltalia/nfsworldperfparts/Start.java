package ru.daltalia.nfsworldperfparts;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.android.vending.billing.BillingService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ru.daltalia.stub.DataStoreStub;
import ru.daltalia.stub.StubServer;
import ru.daltalia.util.iab.IabHelper;

/**
 * Starts the app under Robolectric as Android does (the Application, then the manifest's launcher
 * activity), writes a picture of the main screen to target/main.png and prints its text.
 */
public class Start {

	public static void main(String[] args) {
		final Result result = JUnitCore.runClasses(Screen.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Puts the stand-in for the store's billing service where the app binds to it, as the store
	 * app would on a device.
	 */
	public static void registerBillingService() {
		final Intent intent = new Intent(IabHelper.SERVICE_ACTION).setPackage(IabHelper.SERVICE_PACKAGE);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(IabHelper.SERVICE_PACKAGE, BillingService.class.getName()),
				Robolectric.setupService(BillingService.class).onBind(intent));
	}

	/**
	 * Adds a Google account with its "ah" auth token, as a device that is signed in holds it, and
	 * tells the stub server whose token it is.
	 */
	public static void addAccount(String email, String token) {
		final Account account = new Account(email, SelectAccount.TYPE_GOOGLE);
		final AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
		manager.addAccountExplicitly(account, null, null);
		manager.setAuthToken(account, SelectAccount.AUTH_TOKEN_TYPE, token);
		DataStoreStub.addToken(token, email);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public static class Screen {

		@Test
		public void start() throws Exception {
			registerBillingService();
			StubServer.get();
			addAccount("racer@example.com", "token-racer");
			final Main main = TestApp.startMain();
			final View root = main.getWindow().getDecorView();
			final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/main.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Main screen (picture: target/main.png):");
			System.out.print(TestApp.shownText(root));
		}

	}

}
