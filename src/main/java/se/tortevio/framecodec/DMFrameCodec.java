/*
 * Converts between raw IR bytes and typed IR sources by reading byte 0 as a command code and
 * delegating to that DMIRCommand's factories.
 */
package se.tortevio.framecodec;

public final class DMFrameCodec {

	private DMFrameCodec() {
	}

	public static IRSource<DMIRCommand> getIRDataSource(IRBytesProvider provider) {

		// A null or empty array is rejected before byte 0 is read; unknown codes still produce a
		// source through NOT_A_DM_IR_COMMAND.
		byte[] ird = provider.getIRData(null);
		if (ird == null || ird.length < 1) {
			throw new IllegalArgumentException("Unable to parse command, ir data length zero or null.");
		}

		final byte cmd = ird[0];
		final DMIRCommand dmc = DMIRCommand.getDMIRCommand(cmd);

		return dmc.getIRSource(provider);

	}

	public static IRBytesProvider getIRDataProvider(IRSource<DMIRCommand> source) {
		final DMIRCommand dmc = source.getCommand();
		return dmc.getIRBytes(source);
	}
}
