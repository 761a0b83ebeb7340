/*
 * Holds QUIC transport parameters and converts them to and from their wire form, a sequence of id,
 * length and value entries built from variable-length integers. encode writes a random leading
 * entry, then the integer parameters, and leaves out optional ones that hold their default or are
 * empty. decode resets several fields to the values an absent parameter implies, then overwrites
 * them from each entry and skips ids it does not know. toString prints every field in the
 * standard's parameter names.
 */
package LanlaDor;

class TransportParameters {
	/**
	 * Empty by default; encode writes this parameter only when it is non-empty.
	 */
	public byte[] originalDestinationConnectionId = ByteUtils.EMPTY;
	public int maxIdleTimeout = 30 * 1000;
	/**
	 * encode sends the token only when it is exactly 16 bytes long.
	 */
	public byte[] statelessResetToken = ByteUtils.EMPTY;
	public int maxUdpPayloadSize = 1252;
	/**
	 * 3 * 256 * 1024 = 786432; each of the three per-stream limits below is 2 * 256 * 1024 =
	 * 524288.
	 */
	public int initialMaxData = 3 * 256 * 1024;
	public int initialMaxStreamDataBidiLocal = 2 * 256 * 1024;
	public int initialMaxStreamDataBidiRemote = 2 * 256 * 1024;
	public int initialMaxStreamDataUni = 2 * 256 * 1024;
	public int initialMaxStreamsBidi = 100;
	public int initialMaxStreamsUni = 100;
	/**
	 * encode leaves the exponent out when it equals 3.
	 */
	public int ackDelayExponent = 3;
	/**
	 * encode leaves max_ack_delay out only when it is 25, the value decode assumes when it is
	 * absent, so this default of 26 is sent.
	 */
	public int maxAckDelay = 26;
	public boolean disableActiveMigration = false;
	public int reserved = 0;
	public int activeConnectionIdLimit = 4;
	public byte[] initialSourceConnectionId = ByteUtils.EMPTY;
	public byte[] retrySourceConnectionId = ByteUtils.EMPTY;

	public byte[] encode() {
		VarIntBuffer buf = new VarIntBuffer();

		// Leading parameter with an id of the form 31 * N + 27 and random contents
		int id = 27 + 31 * CodecUtils.randomInt(100);

		// random byte count
		int rc = CodecUtils.randomInt(16);

		// A draw of 2 gives id 27 + 31 * 2 = 89, followed by rc random bytes; decode's default
		// case skips such an unknown id by its length.
		buf.writeVarInt(id);
		buf.writeVarInt(rc);

		// rand values
		byte[] ary = RandomBytes.generate(rc);
		buf.writeBytes(ary);

		// writeIntParameter takes the id together with the value, unlike the byte-valued
		// parameters below, whose id and length are written by hand.
		buf.writeIntParameter(0x05L, this.initialMaxStreamDataBidiLocal);
		buf.writeIntParameter(0x06L, this.initialMaxStreamDataBidiRemote);
		buf.writeIntParameter(0x07L, this.initialMaxStreamDataUni);

		buf.writeIntParameter(0x04L, this.initialMaxData);

		buf.writeIntParameter(0x08L, this.initialMaxStreamsBidi);
		buf.writeIntParameter(0x09L, this.initialMaxStreamsUni);
		buf.writeIntParameter(0x01L, this.maxIdleTimeout);

		buf.writeIntParameter(0x03L, this.maxUdpPayloadSize);

		if (this.maxAckDelay != 25) {
			buf.writeIntParameter(0x0bL, this.maxAckDelay);
		}

		if (this.ackDelayExponent != 3) {
			buf.writeIntParameter(0x0aL, this.ackDelayExponent);
		}

		// This parameter has no body, so only the id and a zero length are written; decode rejects
		// any other length.
		if (this.disableActiveMigration) {
			buf.writeVarInt(0x0cL);
			buf.writeVarInt(0L);
		}

		// Any other token length, including the empty default, leaves the parameter out.
		if (this.statelessResetToken.length == 16) {
			buf.writeVarInt(0x02L);
			buf.writeVarInt(16L);
			buf.writeBytes(this.statelessResetToken);
		}

		if (this.originalDestinationConnectionId.length > 0) {
			buf.writeVarInt(0x00L);
			buf.writeBytesWithLength(this.originalDestinationConnectionId);
		}

		buf.writeIntParameter(0x0eL, this.activeConnectionIdLimit);

		if (this.initialSourceConnectionId.length > 0) {
			buf.writeVarInt(0x0fL);
			buf.writeBytesWithLength(this.initialSourceConnectionId);
		}

		return buf.toByteArray();
	}

	public void decode(byte[] v) {
		VarIntBuffer buf = new VarIntBuffer(v);

		// Resetting first makes parameters missing from v read as zero, except
		// max_udp_payload_size at 65527 and max_ack_delay at 25; ack_delay_exponent, the migration
		// flag, the token and the connection ids keep their current values.
		this.maxIdleTimeout = 0;
		this.maxUdpPayloadSize = 65527;
		this.initialMaxData = 0;
		this.initialMaxStreamDataBidiLocal = 0;
		this.initialMaxStreamDataBidiRemote = 0;
		this.initialMaxStreamDataUni = 0;
		this.initialMaxStreamsBidi = 0;
		this.initialMaxStreamsUni = 0;
		this.activeConnectionIdLimit = 0;
		this.maxAckDelay = 25;

		// Each parameter is id, length, body; integer-valued ones are read through
		// readIntParameter(), which consumes length and value together.
		while (buf.remaining() > 0) {
			int id = (int) buf.readVarInt();

			switch (id) {
			case 0x00:
				int len_x00 = (int) buf.readVarInt();
				this.originalDestinationConnectionId = buf.readBytes(len_x00);
				break;

			case 1:
				this.maxIdleTimeout = (int) buf.readIntParameter();
				break;

			case 0x02:
				int len_x02 = (int) buf.readVarInt();
				this.statelessResetToken = buf.readBytes(len_x02);
				break;

			case 0x03:
				this.maxUdpPayloadSize = (int) buf.readIntParameter();
				break;

			case 0x04:
				this.initialMaxData = (int) buf.readIntParameter();
				break;

			case 0x05:
				this.initialMaxStreamDataBidiLocal = (int) buf.readIntParameter();
				break;

			case 0x06:
				this.initialMaxStreamDataBidiRemote = (int) buf.readIntParameter();
				break;

			case 0x07:
				this.initialMaxStreamDataUni = (int) buf.readIntParameter();
				break;

			case 0x08:
				this.initialMaxStreamsBidi = (int) buf.readIntParameter();
				break;

			case 0x09:
				this.initialMaxStreamsUni = (int) buf.readIntParameter();
				break;

			case 0x0a:
				this.ackDelayExponent = (int) buf.readIntParameter();
				break;

			case 0x0b:
				this.maxAckDelay = (int) buf.readIntParameter();
				break;

			case 0x0c:
				// The value read here is the length field, which must be zero.
				if (buf.readVarInt() != 0) {
					throw new ApiException(-1, "wrong length for disable_active_migration");
				}
				this.disableActiveMigration = true;
				break;

			// The body of this parameter is read and discarded.
			case 0x0d:
				int len_x0d = (int) buf.readVarInt();
				buf.readBytes(len_x0d);
				break;

			case 0x0e:
				this.activeConnectionIdLimit = (int) buf.readIntParameter();
				break;

			// Connection ids are length-prefixed byte strings, the form that writeBytesWithLength
			// produces in encode.
			case 0x0f:
				this.initialSourceConnectionId = buf.readBytes((int) buf.readVarInt());
				break;

			case 0x10:
				this.retrySourceConnectionId = buf.readBytes((int) buf.readVarInt());
				break;

			// Unknown ids, including the random leading entry from encode, are skipped by their
			// length.
			default:
				int len = (int) buf.readVarInt();
				buf.readBytes(len);
				// skip unknown parameters
			}
		}
	}

	@Override
	public String toString() {
		// Byte fields print as hex; preferred_address is shown only as a placeholder because
		// decode discards its body.
		return new StringBuilder().append("original_destination_connection_id(")
				.append(StringUtil.toHex(this.originalDestinationConnectionId)).append(") ")
				.append("max_idle_timeout(").append(this.maxIdleTimeout).append(") ")
				.append("stateless_reset_token(").append(StringUtil.toHex(this.statelessResetToken)).append(") ")
				.append("max_udp_payload_size(").append(this.maxUdpPayloadSize).append(") ")
				.append("initial_max_data(").append(this.initialMaxData).append(") ")
				.append("initial_max_stream_data_bidi_local(").append(this.initialMaxStreamDataBidiLocal).append(") ")
				.append("initial_max_stream_data_bidi_remote(").append(this.initialMaxStreamDataBidiRemote).append(") ")
				.append("initial_max_stream_data_uni(").append(this.initialMaxStreamDataUni).append(") ")
				.append("initial_max_streams_bidi(").append(this.initialMaxStreamsBidi).append(") ")
				.append("initial_max_streams_uni(").append(this.initialMaxStreamsUni).append(") ")
				.append("ack_delay_exponent(").append(this.ackDelayExponent).append(") ")
				.append("max_ack_delay(").append(this.maxAckDelay).append(") ")
				.append("disable_active_migration(").append(this.disableActiveMigration).append(") ")
				.append("preferred_address(...) ")
				.append("active_connection_id_limit(").append(this.activeConnectionIdLimit).append(") ")
				.append("initial_source_connection_id(").append(StringUtil.toHex(this.initialSourceConnectionId)).append(") ")
				.append("retry_source_connection_id(").append(StringUtil.toHex(this.retrySourceConnectionId)).append(")").toString();
	}
}
