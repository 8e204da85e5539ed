// Stand-in for the other players' devices in a room (the game's other clients are not here): it
// logs in to the voice server stand-in, joins a room, prints what the room sends it and sends an
// AMR-NB file's frames as room voice, five frames a packet every 100 ms.
// Run: java standin.RoomClient <uid> <roomId> [file.amr]
package standin;

import com.prinodor.sdk.tlv.protocol.message.LoginReq;
import com.prinodor.sdk.tlv.protocol.message.Signals;
import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;
import com.prinodor.sdk.tlv.protocol.message.VoiceMessageNotify;
import com.prinodor.sdk.util.CodecUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import yaya.tlv.signal.TlvSignal;

public class RoomClient {

	/** Everything the server sends this client, in order. */
	public final BlockingQueue<TlvSignal> received = new LinkedBlockingQueue<>();
	private final Socket socket;

	public RoomClient(String host, int port) throws IOException {
		socket = new Socket(host, port);
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		VoiceServer.thread(() -> {
			while (true) {
				TlvSignal signal = TlvSignal.read(in, Signals.KINDS);
				if (signal instanceof TextMessageNotify) {
					TextMessageNotify text = (TextMessageNotify) signal;
					System.out.println("room client: text from " + text.getFenberixId() + ": " + text.getText()
							+ " expand " + text.getExpand());
				}
				received.add(signal);
			}
		});
	}

	public void login(String uid, String roomId) throws IOException {
		LoginReq req = new LoginReq();
		req.setInfo("{\"uid\":\"" + uid + "\",\"nickname\":\"" + uid + "\"}");
		req.setTroopsId(roomId);
		req.write(socket.getOutputStream());
	}

	/** Sends the frames of an AMR-NB (12.2 kbit/s) file as voice packets; returns how many. */
	public int sendVoice(String amrFile) throws Exception {
		byte[] amr = Files.readAllBytes(Paths.get(amrFile));
		int frame = CodecUtils.getFrameLength(7), packet = 5 * frame, count = 0;
		for (int at = 6; at + packet <= amr.length; at += packet, count++) {
			VoiceMessageNotify voice = new VoiceMessageNotify();
			voice.setMsg(Arrays.copyOfRange(amr, at, at + packet));
			voice.setExpand("voice");
			voice.write(socket.getOutputStream());
			Thread.sleep(100);
		}
		return count;
	}

	public void close() throws IOException {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		VoiceServer.start();
		Properties settings = VoiceServer.settings();
		RoomClient client = new RoomClient(settings.getProperty("voice.host"), Integer.parseInt(settings.getProperty("voice.port")));
		client.login(args[0], args[1]);
		System.out.println("room client: joined room " + args[1] + ": " + client.received.take());
		if (args.length > 2)
			System.out.println("room client: sent " + client.sendVoice(args[2]) + " voice packets");
		Thread.currentThread().join();
	}
}
