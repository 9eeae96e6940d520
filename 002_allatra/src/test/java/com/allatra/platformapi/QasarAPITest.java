/*
 * Feeds a generated signal through Robolectric's ShadowAudioRecord source and drives the page's
 * init, setGrammar and startRecognizing calls against a local QasarServer. The recognition result
 * is read from the finish callback. init has to answer on its resultCallback before recognizing
 * starts, and code 0 there means the server was reached. The audio source is static, so tearDown
 * clears it after each test.
 */
package com.allatra.platformapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.qasarserver.QasarServer;

/** Speech recognition: init against the recognition server, record from the microphone, answer the result. */
@RunWith(RobolectricTestRunner.class)
public class QasarAPITest {
	private final Page page = Page.local(Page.EMPTY);

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	/** The microphone hears: 300 ms of a tone, 300 ms of silence, 300 ms of a tone, then silence. */
	private static void speakTwoWords() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Counts samples across reads, so the timing runs on from one buffer into the next.
			private int sample;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Writes 16-bit samples two bytes at a time, 16 samples per ms. Sample 4800 is 300
				// ms, so the tones cover samples 0 to 4799 and 9600 to 14399.
				for (int i = offset; i < offset + size - 1; i += 2, sample++) {
					int ms = sample / 16;
					boolean voiced = ms < 300 || (ms >= 600 && ms < 900);
					// A sine of amplitude 8000 while voiced, and 0 otherwise.
					short value = (short) (voiced ? 8000 * Math.sin(sample * 0.2) : 0);
					// Low byte first, then the high byte.
					data[i] = (byte) value;
					data[i + 1] = (byte) (value >> 8);
				}
				// Every requested byte is reported as read, so reads never come up short and the
				// trailing silence never ends.
				return size;
			}
		});
	}

	@Test
	public void recognizesWhatTheMicrophoneHeard() throws Exception {
		String host = QasarServer.start();
		page.js.init("{qasarId:'q1',qasarHost:'" + host + "',language:'en_US',volume:100,resultCallback:1}");
		assertEquals("javascript:NativeBridge.resultForCallback(1,[0])", page.await(1));
		page.js.setGrammar("{grammar:'good morning everyone|hello world|yes',trailtimeout:500}");
		page.js.setMasterVolume("{volume:100}");
		speakTwoWords();
		page.js.startRecognizing("{progressCallback:2,volumeCallback:3,finishCallback:4,infoCallback:5}");
		String result = page.await(4);
		// The match is hello world from the grammar, tagged en_US; the second tone ends 900 ms
		// into the signal.
		assertTrue(result, result.startsWith("javascript:NativeBridge.resultForCallback(4,[[[\"hello world\",\"en_US\",\"0\",\"900\""));
	}

	@Test
	public void startingKeepsTheVolumeThePageSet() throws Exception {
		// The volume is 0 at init and is not raised later, so the tones go unheard and the result
		// is no speech.
		page.js.init("{qasarId:'q1',qasarHost:'" + QasarServer.start() + "',language:'en_US',volume:0,resultCallback:1}");
		page.await(1);
		page.js.setGrammar("{grammar:'hello world',trailtimeout:500}");
		speakTwoWords();
		page.js.startRecognizing("{progressCallback:2,volumeCallback:3,finishCallback:4,infoCallback:5}");
		assertTrue(page.await(4).contains("[[[\"#failed#\",\"no speech\""));
	}

	@Test
	public void silenceAndAnUnreachableServerAreReportedToThePage() throws Exception {
		page.js.init("{qasarId:'q1',qasarHost:'" + QasarServer.start() + "',language:'en_US',resultCallback:1}");
		page.await(1);
		page.js.setGrammar("{grammar:'hello world',trailtimeout:500}");
		// No source is set in this test, so the microphone gives nothing and the finish callback
		// reports #failed# with no speech.
		page.js.startRecognizing("{progressCallback:2,volumeCallback:3,finishCallback:4,infoCallback:5}");
		assertEquals("javascript:NativeBridge.resultForCallback(4,[[[\"#failed#\",\"no speech\",\"0\",\"0\",\"0\",\"0\",\"0\",\"1\"]]])",
				page.await(4));

		// Port 1 on the local host has no server, so init answers with code 1 followed by more
		// arguments.
		page.js.init("{qasarId:'q1',qasarHost:'127.0.0.1:1/qasar',language:'en_US',resultCallback:6}");
		assertTrue(page.await(6).startsWith("javascript:NativeBridge.resultForCallback(6,[1,"));
	}
}
