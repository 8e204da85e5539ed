// Stand-in for the Unity engine as host (not here): under Robolectric it starts the voice server
// and WeChat sign-in stand-ins, installs the WeChat app stand-in, creates MainActivity as the
// engine does, then reads standard input: each line a public method of the activity and its
// arguments (the last takes the rest of the line), called as the game's scripts call it, what it
// returns printed. Between lines the main looper and the clock move with real time.
// Host lines: "wait <ms>", "wechat <errCode> [code]" (WeChat answers the last request),
// "wechat uninstall", "wechat install". It also gives the device an id and MediaPlayer each AMR file's duration
// (a missing or empty file fails, as on a device).
// Run by stubs/start.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.pelnono.bgame.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	private static final String END = "\0end";
	private long clock = System.currentTimeMillis();

	/** Starts the stand-ins the app talks to, as this machine would have them. */
	public static void startDevice() throws Exception {
		VoiceServer.start();
		SignInServer.start();
		WeChatApp.install();
		// the device's own id, 64 bits in hex as Android gives each device
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				Long.toHexString(new Random().nextLong()));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String path = (String) ReflectionHelpers.getField(source, "dataSource");
			File file = new File(path);
			long bytes = file.length();
			// a device's MediaPlayer refuses a missing or empty file
			if (!file.isFile())
				throw UnityHost.<RuntimeException>thrown(new FileNotFoundException(path + ": open failed: ENOENT (No such file or directory)"));
			if (bytes == 0)
				throw UnityHost.<RuntimeException>thrown(new IOException("setDataSource failed: empty file " + path));
			// AMR-NB at 12.2 kbit/s: 32 bytes a 20 ms frame after the 6-byte header
			return new ShadowMediaPlayer.MediaInfo((int) Math.max(20, (bytes - 6) / 32 * 20), 0);
		});
	}

	/** Throws e, checked or not, out of a provider that may throw only unchecked exceptions, as setDataSource does on a device. */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E thrown(Throwable e) throws E {
		throw (E) e;
	}

	@Test
	public void run() throws Exception {
		startDevice();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
				for (String line; (line = in.readLine()) != null;)
					lines.add(line);
			} catch (Exception e) {
				e.printStackTrace();
			}
			lines.add(END);
		});
		reader.setDaemon(true);
		reader.start();
		while (true) {
			String line = lines.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
			tick();
			if (line == null || line.isBlank())
				continue;
			if (line.equals(END))
				break;
			System.out.println("> " + line);
			try {
				System.out.println("= " + call(activity, line.trim()));
			} catch (Exception e) {
				System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
			}
			tick();
		}
		pass(3000);
	}

	private void tick() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		String request = WeChatApp.takeRequest();
		if (request != null)
			System.out.println("wechat: got " + request);
	}

	private void pass(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			tick();
		}
	}

	private Object call(MainActivity activity, String line) throws Exception {
		String[] words = line.split(" ", 2);
		String rest = words.length > 1 ? words[1] : "";
		if (words[0].equals("wait")) {
			pass(Long.parseLong(rest.trim()));
			return "waited";
		}
		if (words[0].equals("wechat")) {
			if (rest.equals("uninstall")) {
				WeChatApp.uninstall();
				return "WeChat removed";
			}
			if (rest.equals("install")) {
				WeChatApp.install();
				return "WeChat installed";
			}
			String[] answer = rest.split(" ", 2);
			return WeChatApp.answer(Integer.parseInt(answer[0]), answer.length > 1 ? answer[1] : null);
		}
		for (Method method : activity.getClass().getMethods()) {
			if (!method.getName().equals(words[0]))
				continue;
			Class<?>[] types = method.getParameterTypes();
			String[] given = types.length == 0 ? new String[0] : rest.split(" ", types.length);
			if (given.length != types.length)
				continue;
			Object[] args = new Object[types.length];
			for (int i = 0; i < args.length; i++)
				args[i] = types[i] == int.class ? Integer.parseInt(given[i]) : given[i];
			return method.invoke(activity, args);
		}
		throw new NoSuchMethodException("no public method " + words[0] + " taking those arguments");
	}
}
