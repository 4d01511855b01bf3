/*
 * Feeds a DataAssembler that uses CR LF as separator, a 6-byte packet size and a 300 ms timeout.
 * Its listener puts each packet into a queue, and the test polls that queue with bounded waits.
 */
package stdio.device;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.datasource.DataSourceType;

/**
 * Packets end at the delimiter, when the packet size is reached, or when no more data came within
 * the timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class DataAssemblerTest
{
	@Test
	public void packetsEndAtTheDelimiterTheSizeOrTheTimeout() throws Exception
	{
		DeviceSettings settings = new DeviceSettings(DataSourceType.TCP_SERVER);
		// The separator is given as escaped text; the packets show it is taken as CR LF.
		settings.setDataSeparator("\\r\\n");
		settings.packetSizeEnabled = true;
		settings.setDataPacketSize(6);
		settings.setDataTimeout(300);
		BlockingQueue<String> packets = new LinkedBlockingQueue<>();
		DataAssembler assembler = new DataAssembler(new DataAssembler.AssemblyListener() {
			public void onAssemblyStopped() {}
			public void onPacket(byte[] data, int offset, int length) { packets.add(new String(data, offset, length)); }
		}, settings, "test");
		assembler.start();
		try
		{
			// Gives the started assembler time to run before data is offered.
			Thread.sleep(100);
			assembler.offerData("12\r".getBytes());
			// The separator is split across two offers, yet "12" still ends at it. "4006381" is
			// seven bytes: six fill the packet size and the seventh waits.
			assembler.offerData("\n4006381".getBytes());
			assertEquals("12", packets.poll(2, TimeUnit.SECONDS));
			assertEquals("400638", packets.poll(2, TimeUnit.SECONDS));
			// The lone "1" is not yet sent within 100 ms; it ends only when the 300 ms timeout
			// passes.
			assertNull(packets.poll(100, TimeUnit.MILLISECONDS));
			assertEquals("1", packets.poll(2, TimeUnit.SECONDS));
			// a stray carriage return before the delimiter stays in the packet
			assembler.offerData("7\r\r\n".getBytes());
			assertEquals("7\r", packets.poll(2, TimeUnit.SECONDS));
		}
		finally
		{
			assembler.stop();
		}
	}
}
