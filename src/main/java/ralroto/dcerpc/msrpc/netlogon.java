package ralroto.dcerpc.msrpc;

import ralroto.dcerpc.DcerpcMessage;
import ralroto.dcerpc.ndr.NdrBuffer;
import ralroto.dcerpc.ndr.NdrException;
import ralroto.dcerpc.ndr.NdrObject;
import ralroto.dcerpc.rpc;

/**
 * Wire structures and request messages for the Netlogon RPC interface, each marshalled with NDR
 * through NdrBuffer. Fixed-size arrays all follow one pattern. The start index is saved and the
 * index is advanced past the slot, so later fields land after it. The bytes are then back-filled
 * through a buffer derived at the saved index. Pointer targets go to the deferred buffer after the
 * inline part, in the order their pointers were written, and decode reads them back in that same
 * order.
 */
public class netlogon {

	/**
	 * Interface identifier in the "uuid:major.minor" form, here version 1.0.
	 */
	public static String getSyntax() { return "12345678-1234-abcd-ef00-01234567cffb:1.0"; }

		/* Netlogon Authenticator */

	public static class NetrAuthenticator extends NdrObject {
		/**
		 * Eight credential bytes followed by a 32-bit timestamp, 12 bytes in all on a 4-byte
		 * boundary. encode reads cred[0] through cred[7], so cred must hold at least 8 bytes.
		 */
		public byte[] cred;
		public int timestamp;
		public void encode( NdrBuffer _dst) throws NdrException {
			_dst.align(4);
			int _creds = 8;
			int _credi = _dst.index;
			// Reserve the 8 credential bytes first so the timestamp lands at offset 8; the bytes
			// are written into the reserved slot afterwards.
			_dst.advance( 1 * _creds );
			_dst.enc_ndr_long( timestamp );
			// From here on _dst writes into the reserved slot rather than after the timestamp.
			_dst = _dst.derive( _credi );
			for( int _i = 0; _i < _creds; _i++ ) {
				_dst.enc_ndr_small( cred[_i] );
			}
		}
		/**
		 * Mirror of encode: the timestamp is read at offset 8, then the credential bytes from the
		 * saved start. An existing cred array is reused, so it must hold at least 8 bytes.
		 */
		public void decode( NdrBuffer _src ) throws NdrException {
			_src.align(4);
			int _creds = 8;
			int _credi = _src.index;
			_src.advance( 1 * _creds );
			timestamp = _src.dec_ndr_long();
			if( cred == null ) {
				// The size is the constant 8, so this range check never throws here.
				if( _creds < 0 || _creds > 0xFFFF ) throw new NdrException( "invalid array conformance" );
				cred = new byte[_creds];
			}
			_src = _src.derive( _credi );
			for( int _i = 0; _i < _creds; _i++ ) {
				cred[_i] = (byte)_src.dec_ndr_small();
			}
		}
	}

	/**
	 * Single-bit flag values meant to be OR-ed together; no constant here uses bit 0x10.
	 */
	public static final int NETLOGON_GUEST = 0x01;
	public static final int NETLOGON_NOENCRYPTION = 0x02;
	public static final int NETLOGON_CACHED_ACCOUNT = 0x04;
	public static final int NETLOGON_USED_LM_PASSWORD = 0x08;
	public static final int NETLOGON_EXTRA_SIDS = 0x20;
	public static final int NETLOGON_SUBAUTH_SESSION_KEY = 0x40;
	public static final int NETLOGON_SERVER_TRUST_ACCOUNT = 0x80;
	public static final int NETLOGON_NTLMV2_ENABLED = 0x100;
	public static final int NETLOGON_RESOURCE_GROUPS = 0x200;
	public static final int NETLOGON_PROFILE_PATH_RETURNED = 0x400;

	/**
	 * Identity part of a logon request: three counted UTF-16 strings around a parameter word and a
	 * 64-bit logon id split into low and high halves. All three string objects must be non-null to
	 * encode, though their character buffers may be null.
	 */
	public static class NetrIdentityInfo extends NdrObject {
		public rpc.unicode_string domain_name;
		public int parameter_control;
		public int logon_id_low;
		public int logon_id_high;
		public rpc.unicode_string account_name;
		public rpc.unicode_string workstation;
		/**
		 * Inline part first: for each string its byte length, byte capacity and a referent for the
		 * character buffer. The characters follow in the deferred buffer, in domain, account,
		 * workstation order.
		 */
		public void encode( NdrBuffer _dst) throws NdrException {
			_dst.align(4);
			_dst.enc_ndr_short( domain_name.length );
			_dst.enc_ndr_short( domain_name.maximum_length );
			_dst.enc_ndr_referent( domain_name.buffer, 1 );
			_dst.enc_ndr_long( parameter_control );
			_dst.enc_ndr_long( logon_id_low );
			_dst.enc_ndr_long( logon_id_high );
			_dst.enc_ndr_short( account_name.length );
			_dst.enc_ndr_short( account_name.maximum_length );
			_dst.enc_ndr_referent( account_name.buffer, 1 );
			_dst.enc_ndr_short( workstation.length );
			_dst.enc_ndr_short( workstation.maximum_length );
			_dst.enc_ndr_referent( workstation.buffer, 1 );		
			if( domain_name.buffer != null ) {
				_dst = _dst.deferred;
				// Lengths are in bytes but the wire counts are in 16-bit units: length 10 and
				// maximum_length 20 give actual count 5 and max count 10.
				int _domain_name_bufferl = domain_name.length / 2;
				int _domain_name_buffers = domain_name.maximum_length / 2;
				_dst.enc_ndr_long( _domain_name_buffers );
				// Offset of the first transmitted element, always zero here.
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _domain_name_bufferl );
				int _domain_name_bufferi = _dst.index;
				// Reserve 2 bytes per character, then write them through the derived buffer.
				_dst.advance( 2 * _domain_name_bufferl );
				_dst = _dst.derive( _domain_name_bufferi );
				for( int _i = 0; _i < _domain_name_bufferl; _i++ ) {
					_dst.enc_ndr_short( domain_name.buffer[_i] );
				}
			}
			if( account_name.buffer != null ) {
				_dst = _dst.deferred;
				int _account_name_bufferl = account_name.length / 2;
				int _account_name_buffers = account_name.maximum_length / 2;
				_dst.enc_ndr_long( _account_name_buffers );
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _account_name_bufferl );
				int _account_name_bufferi = _dst.index;
				_dst.advance( 2 * _account_name_bufferl );
				_dst = _dst.derive( _account_name_bufferi );
				for( int _i = 0; _i < _account_name_bufferl; _i++ ) {
					_dst.enc_ndr_short( account_name.buffer[_i] );
				}
			}
			if( workstation.buffer != null ) {
				_dst = _dst.deferred;
				int _workstation_bufferl = workstation.length / 2;
				int _workstation_buffers = workstation.maximum_length / 2;
				_dst.enc_ndr_long( _workstation_buffers );
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _workstation_bufferl );
				int _workstation_bufferi = _dst.index;
				_dst.advance( 2 * _workstation_bufferl );
				_dst = _dst.derive( _workstation_bufferi );
				for( int _i = 0; _i < _workstation_bufferl; _i++ ) {
					_dst.enc_ndr_short( workstation.buffer[_i] );
				}
			}
		}
		/**
		 * Reads the inline part of all three strings before any character data, since the deferred
		 * data follows the whole inline part. A zero pointer leaves that string's buffer
		 * untouched.
		 */
		public void decode( NdrBuffer _src ) throws NdrException {
			_src.align(4);
			_src.align(4);
			if( domain_name == null ) {
				domain_name = new rpc.unicode_string();
			}
			domain_name.length = (short)_src.dec_ndr_short();
			domain_name.maximum_length = (short)_src.dec_ndr_short();
			// Only zero versus nonzero matters; the referent id itself is not kept.
			int _domain_name_bufferp = _src.dec_ndr_long();
			parameter_control = _src.dec_ndr_long();
			logon_id_low = _src.dec_ndr_long();
			logon_id_high = _src.dec_ndr_long();
			_src.align(4);
			if( account_name == null ) {
				account_name = new rpc.unicode_string();
			}
			account_name.length = (short)_src.dec_ndr_short();
			account_name.maximum_length = (short)_src.dec_ndr_short();
			int _account_name_bufferp = _src.dec_ndr_long();
			_src.align(4);
			if( workstation == null ) {
				workstation = new rpc.unicode_string();
			}
			workstation.length = (short)_src.dec_ndr_short();
			workstation.maximum_length = (short)_src.dec_ndr_short();
			int _workstation_bufferp = _src.dec_ndr_long();
			if( _domain_name_bufferp != 0 ) {
				_src = _src.deferred;
				// The max count sizes a newly allocated buffer; the actual count read two words
				// later decides how many characters are copied.
				int _domain_name_buffers = _src.dec_ndr_long();
				// The offset word is read and discarded; characters are always stored from index
				// 0.
				_src.dec_ndr_long();
				int _domain_name_bufferl = _src.dec_ndr_long();
				int _domain_name_bufferi = _src.index;
				_src.advance( 2 * _domain_name_bufferl );
				// An existing buffer is reused as is, so it must have room for the actual count of
				// characters.
				if( domain_name.buffer == null ) {
					// A max count outside 0..0xFFFF is rejected before allocating, which bounds
					// the allocation to 65535 shorts.
					if( _domain_name_buffers < 0 || _domain_name_buffers > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					domain_name.buffer = new short[_domain_name_buffers];
				}
				_src = _src.derive( _domain_name_bufferi );
				for( int _i = 0; _i < _domain_name_bufferl; _i++ ) {
					domain_name.buffer[_i] = (short)_src.dec_ndr_short();
				}
			}
			if( _account_name_bufferp != 0 ) {
				_src = _src.deferred;
				int _account_name_buffers = _src.dec_ndr_long();
				_src.dec_ndr_long();
				int _account_name_bufferl = _src.dec_ndr_long();
				int _account_name_bufferi = _src.index;
				_src.advance( 2 * _account_name_bufferl );
				if( account_name.buffer == null ) {
					if( _account_name_buffers < 0 || _account_name_buffers > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					account_name.buffer = new short[_account_name_buffers];
				}
				_src = _src.derive( _account_name_bufferi );
				for( int _i = 0; _i < _account_name_bufferl; _i++ ) {
					account_name.buffer[_i] = (short)_src.dec_ndr_short();
				}
			}
			if( _workstation_bufferp != 0 ) {
				_src = _src.deferred;
				int _workstation_buffers = _src.dec_ndr_long();
				_src.dec_ndr_long();
				int _workstation_bufferl = _src.dec_ndr_long();
				int _workstation_bufferi = _src.index;
				_src.advance( 2 * _workstation_bufferl );
				if( workstation.buffer == null ) {
					if( _workstation_buffers < 0 || _workstation_buffers > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					workstation.buffer = new short[_workstation_buffers];
				}
				_src = _src.derive( _workstation_bufferi );
				for( int _i = 0; _i < _workstation_bufferl; _i++ ) {
					workstation.buffer[_i] = (short)_src.dec_ndr_short();
				}
			}
		}
	}

	/**
	 * Counted byte buffer. Unlike the UTF-16 strings, length and maximum_length are used directly
	 * as element counts because each element is one byte: length 24 sends 24 bytes.
	 */
	public static class NetrChallengeResponse extends NdrObject {
		public short length;
		public short maximum_length;
		public byte[] data;
		public void encode( NdrBuffer _dst) throws NdrException {
			_dst.align(4);
			_dst.enc_ndr_short( length );
			_dst.enc_ndr_short( maximum_length );
			_dst.enc_ndr_referent( data, 1 );
			if( data != null ) {
				_dst = _dst.deferred;
				// No halving here, unlike the unicode_string fields.
				int _datal = length;
				int _datas = maximum_length;
				_dst.enc_ndr_long( _datas );
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _datal );
				int _datai = _dst.index;
				_dst.advance( 1 * _datal );
				_dst = _dst.derive( _datai );
				for( int _i = 0; _i < _datal; _i++ ) {
					_dst.enc_ndr_small( data[_i] );
				}
			}
		}
		public void decode( NdrBuffer _src ) throws NdrException {
			_src.align(4);
			length = (short)_src.dec_ndr_short();
			maximum_length = (short)_src.dec_ndr_short();
			// A zero pointer leaves data as it was and skips the deferred read entirely.
			int _datap = _src.dec_ndr_long();
			if( _datap != 0 ) {
				_src = _src.deferred;
				int _datas = _src.dec_ndr_long();
				_src.dec_ndr_long();
				int _datal = _src.dec_ndr_long();
				int _datai = _src.index;
				_src.advance( 1 * _datal );
				if( data == null ) {
					// Bounds the allocation to 65535 bytes; an existing data array is reused and
					// must fit the actual count.
					if( _datas < 0 || _datas > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					data = new byte[_datas];
				}
				_src = _src.derive( _datai );
				for( int _i = 0; _i < _datal; _i++ ) {
					data[_i] = (byte)_src.dec_ndr_small();
				}
			}
		}
	}

	/**
	 * Network logon request: identity fields, an 8-byte challenge, then NT and LM responses.
	 * encode writes identity_info's fields inline instead of calling its encode, so they sit flat
	 * ahead of the challenge. identity_info, nt and lm must be non-null, and challenge must hold 8
	 * bytes.
	 */
	public static class NetrNetworkInfo extends NdrObject {
		public NetrIdentityInfo identity_info;
		public byte[] challenge;
		public NetrChallengeResponse nt;
		public NetrChallengeResponse lm;
		public void encode( NdrBuffer _dst) throws NdrException {
			_dst.align(4);
			_dst.enc_ndr_short( identity_info.domain_name.length );
			_dst.enc_ndr_short( identity_info.domain_name.maximum_length );
			_dst.enc_ndr_referent( identity_info.domain_name.buffer, 1 );
			_dst.enc_ndr_long( identity_info.parameter_control );
			_dst.enc_ndr_long( identity_info.logon_id_low );
			_dst.enc_ndr_long( identity_info.logon_id_high );
			_dst.enc_ndr_short( identity_info.account_name.length );
			_dst.enc_ndr_short( identity_info.account_name.maximum_length );
			_dst.enc_ndr_referent( identity_info.account_name.buffer, 1 );
			_dst.enc_ndr_short( identity_info.workstation.length );
			_dst.enc_ndr_short( identity_info.workstation.maximum_length );
			_dst.enc_ndr_referent( identity_info.workstation.buffer, 1 );
			// The challenge slot sits between the workstation referent and the NT response header;
			// its bytes are back-filled after the identity strings' deferred data.
			int _challenges = 8;
			int _challengei = _dst.index;
			_dst.advance( 1 * _challenges );
			_dst.enc_ndr_short( nt.length );
			_dst.enc_ndr_short( nt.maximum_length );
			_dst.enc_ndr_referent( nt.data, 1 );
			_dst.enc_ndr_short( lm.length );
			_dst.enc_ndr_short( lm.maximum_length );
			_dst.enc_ndr_referent( lm.data, 1 );		
			if( identity_info.domain_name.buffer != null ) {
				_dst = _dst.deferred;
				int _identity_info_domain_name_bufferl = identity_info.domain_name.length / 2;
				int _identity_info_domain_name_buffers = identity_info.domain_name.maximum_length / 2;
				_dst.enc_ndr_long( _identity_info_domain_name_buffers );
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _identity_info_domain_name_bufferl );
				int _identity_info_domain_name_bufferi = _dst.index;
				_dst.advance( 2 * _identity_info_domain_name_bufferl );
				_dst = _dst.derive( _identity_info_domain_name_bufferi );
				for( int _i = 0; _i < _identity_info_domain_name_bufferl; _i++ ) {
					_dst.enc_ndr_short( identity_info.domain_name.buffer[_i] );
				}
			}
			if( identity_info.account_name.buffer != null ) {
				_dst = _dst.deferred;
				int _identity_info_account_name_bufferl = identity_info.account_name.length / 2;
				int _identity_info_account_name_buffers = identity_info.account_name.maximum_length / 2;
				_dst.enc_ndr_long( _identity_info_account_name_buffers );
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _identity_info_account_name_bufferl );
				int _identity_info_account_name_bufferi = _dst.index;
				_dst.advance( 2 * _identity_info_account_name_bufferl );
				_dst = _dst.derive( _identity_info_account_name_bufferi );
				for( int _i = 0; _i < _identity_info_account_name_bufferl; _i++ ) {
					_dst.enc_ndr_short( identity_info.account_name.buffer[_i] );
				}
			}
			if( identity_info.workstation.buffer != null ) {
				_dst = _dst.deferred;
				int _identity_info_workstation_bufferl = identity_info.workstation.length / 2;
				int _identity_info_workstation_buffers = identity_info.workstation.maximum_length / 2;
				_dst.enc_ndr_long( _identity_info_workstation_buffers );
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _identity_info_workstation_bufferl );
				int _identity_info_workstation_bufferi = _dst.index;
				_dst.advance( 2 * _identity_info_workstation_bufferl );
				_dst = _dst.derive( _identity_info_workstation_bufferi );
				for( int _i = 0; _i < _identity_info_workstation_bufferl; _i++ ) {
					_dst.enc_ndr_short( identity_info.workstation.buffer[_i] );
				}
			}
			// Back-fill the 8 challenge bytes into the reserved slot.
			_dst = _dst.derive( _challengei );
			for( int _i = 0; _i < _challenges; _i++ ) {
				_dst.enc_ndr_small( challenge[_i] );
			}
			// NT and then LM response data follow the identity strings, matching the order their
			// referents appeared inline.
			if( nt.data != null ) {
				_dst = _dst.deferred;
				int _nt_datal = nt.length;
				int _nt_datas = nt.maximum_length;
				_dst.enc_ndr_long( _nt_datas );
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _nt_datal );
				int _nt_datai = _dst.index;
				_dst.advance( 1 * _nt_datal );
				_dst = _dst.derive( _nt_datai );
				for( int _i = 0; _i < _nt_datal; _i++ ) {
					_dst.enc_ndr_small( nt.data[_i] );
				}
			}
			if( lm.data != null ) {
				_dst = _dst.deferred;
				int _lm_datal = lm.length;
				int _lm_datas = lm.maximum_length;
				_dst.enc_ndr_long( _lm_datas );
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _lm_datal );
				int _lm_datai = _dst.index;
				_dst.advance( 1 * _lm_datal );
				_dst = _dst.derive( _lm_datai );
				for( int _i = 0; _i < _lm_datal; _i++ ) {
					_dst.enc_ndr_small( lm.data[_i] );
				}
			}
		}
		/**
		 * Mirrors encode: all inline headers, then the deferred identity strings, then the
		 * challenge bytes, then NT and LM data. Missing sub-objects are created as they are
		 * reached.
		 */
		public void decode( NdrBuffer _src ) throws NdrException {
			_src.align(4);
			_src.align(4);
			if( identity_info == null ) {
				identity_info = new NetrIdentityInfo();
			}
			_src.align(4);
			if( identity_info.domain_name == null ) {
				identity_info.domain_name = new rpc.unicode_string();
			}
			identity_info.domain_name.length = (short)_src.dec_ndr_short();
			identity_info.domain_name.maximum_length = (short)_src.dec_ndr_short();			
			int _identity_info_domain_name_bufferp = _src.dec_ndr_long();
			identity_info.parameter_control = _src.dec_ndr_long();
			identity_info.logon_id_low = _src.dec_ndr_long();
			identity_info.logon_id_high = _src.dec_ndr_long();
			_src.align(4);
			if( identity_info.account_name == null ) {
				identity_info.account_name = new rpc.unicode_string();
			}
			identity_info.account_name.length = (short)_src.dec_ndr_short();
			identity_info.account_name.maximum_length = (short)_src.dec_ndr_short();			
			int _identity_info_account_name_bufferp = _src.dec_ndr_long();
			_src.align(4);
			if( identity_info.workstation == null ) {
				identity_info.workstation = new rpc.unicode_string();
			}
			identity_info.workstation.length = (short)_src.dec_ndr_short();
			identity_info.workstation.maximum_length = (short)_src.dec_ndr_short();			
			int _identity_info_workstation_bufferp = _src.dec_ndr_long();
			// Remember where the challenge starts and skip it; its bytes are copied out after the
			// identity strings are read.
			int _challenges = 8;
			int _challengei = _src.index;
			_src.advance( 1 * _challenges );
			_src.align(4);
			if( nt == null ) {
				nt = new NetrChallengeResponse();
			}
			nt.length = (short)_src.dec_ndr_short();
			nt.maximum_length = (short)_src.dec_ndr_short();			
			int _nt_datap = _src.dec_ndr_long();
			_src.align(4);
			if( lm == null ) {
				lm = new NetrChallengeResponse();
			}
			lm.length = (short)_src.dec_ndr_short();
			lm.maximum_length = (short)_src.dec_ndr_short();			
			int _lm_datap = _src.dec_ndr_long();
			if( _identity_info_domain_name_bufferp != 0 ) {
				_src = _src.deferred;
				int _identity_info_domain_name_buffers = _src.dec_ndr_long();
				_src.dec_ndr_long();
				int _identity_info_domain_name_bufferl = _src.dec_ndr_long();
				int _identity_info_domain_name_bufferi = _src.index;
				_src.advance( 2 * _identity_info_domain_name_bufferl );
				if( identity_info.domain_name.buffer == null ) {
					if( _identity_info_domain_name_buffers < 0 || _identity_info_domain_name_buffers > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					identity_info.domain_name.buffer = new short[_identity_info_domain_name_buffers];
				}
				_src = _src.derive( _identity_info_domain_name_bufferi );
				for( int _i = 0; _i < _identity_info_domain_name_bufferl; _i++ ) {
					identity_info.domain_name.buffer[_i] = (short)_src.dec_ndr_short();
				}
			}
			if( _identity_info_account_name_bufferp != 0 ) {
				_src = _src.deferred;
				int _identity_info_account_name_buffers = _src.dec_ndr_long();
				_src.dec_ndr_long();
				int _identity_info_account_name_bufferl = _src.dec_ndr_long();
				int _identity_info_account_name_bufferi = _src.index;
				_src.advance( 2 * _identity_info_account_name_bufferl );
				if( identity_info.account_name.buffer == null ) {
					if( _identity_info_account_name_buffers < 0 || _identity_info_account_name_buffers > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					identity_info.account_name.buffer = new short[_identity_info_account_name_buffers];
				}
				_src = _src.derive( _identity_info_account_name_bufferi );
				for( int _i = 0; _i < _identity_info_account_name_bufferl; _i++ ) {
					identity_info.account_name.buffer[_i] = (short)_src.dec_ndr_short();
				}
			}
			if( _identity_info_workstation_bufferp != 0 ) {
				_src = _src.deferred;
				int _identity_info_workstation_buffers = _src.dec_ndr_long();
				_src.dec_ndr_long();
				int _identity_info_workstation_bufferl = _src.dec_ndr_long();
				int _identity_info_workstation_bufferi = _src.index;
				_src.advance( 2 * _identity_info_workstation_bufferl );
				if( identity_info.workstation.buffer == null ) {
					if( _identity_info_workstation_buffers < 0 || _identity_info_workstation_buffers > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					identity_info.workstation.buffer = new short[_identity_info_workstation_buffers];
				}
				_src = _src.derive( _identity_info_workstation_bufferi );
				for( int _i = 0; _i < _identity_info_workstation_bufferl; _i++ ) {
					identity_info.workstation.buffer[_i] = (short)_src.dec_ndr_short();
				}
			}
			// Allocated at 8 bytes when absent; an existing challenge array is reused.
			if( challenge == null ) {
				if( _challenges < 0 || _challenges > 0xFFFF ) throw new NdrException( "invalid array conformance" );
				challenge = new byte[_challenges];
			}
			_src = _src.derive( _challengei );
			for( int _i = 0; _i < _challenges; _i++ ) {
				challenge[_i] = (byte)_src.dec_ndr_small();
			}
			if( _nt_datap != 0 ) {
				_src = _src.deferred;
				int _nt_datas = _src.dec_ndr_long();
				_src.dec_ndr_long();
				int _nt_datal = _src.dec_ndr_long();
				int _nt_datai = _src.index;
				_src.advance( 1 * _nt_datal );
				if( nt.data == null ) {
					if( _nt_datas < 0 || _nt_datas > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					nt.data = new byte[_nt_datas];
				}
				_src = _src.derive( _nt_datai );
				for( int _i = 0; _i < _nt_datal; _i++ ) {
					nt.data[_i] = (byte)_src.dec_ndr_small();
				}
			}
			if( _lm_datap != 0 ) {
				_src = _src.deferred;
				int _lm_datas = _src.dec_ndr_long();
				_src.dec_ndr_long();
				int _lm_datal = _src.dec_ndr_long();
				int _lm_datai = _src.index;
				_src.advance( 1 * _lm_datal );
				if( lm.data == null ) {
					if( _lm_datas < 0 || _lm_datas > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					lm.data = new byte[_lm_datas];
				}
				_src = _src.derive( _lm_datai );
				for( int _i = 0; _i < _lm_datal; _i++ ) {
					lm.data[_i] = (byte)_src.dec_ndr_small();
				}
			}
		}
	}

		/* client/server challenges are byte[8] */

	public static class NetrServerReqChallenge extends DcerpcMessage {
		/**
		 * Operation number sent in the request header.
		 */
		public int getOpnum() { return 0x04; }
		public int retval;
		public String server_name;	/* [in,string,charset(UTF16)] uint16 * */
		public String computer_name;	/* [in,string,charset(UTF16)] uint16 * */
		public byte[] client_challenge;	/* [in] */
		public byte[] server_challenge;	/* [out] */
		/**
		 * server_challenge may be null, and decode_out then allocates 8 bytes. client_challenge
		 * must hold at least 8 bytes.
		 */
		public NetrServerReqChallenge( String server_name, String computer_name, byte[] client_challenge, byte[] server_challenge ) {
			this.server_name = server_name;
			this.computer_name = computer_name;
			this.client_challenge = client_challenge;
			this.server_challenge = server_challenge;
		}
		/**
		 * server_name is a unique pointer: a referent, then the string only when non-null.
		 * computer_name is written with no referent, so it is always present on the wire.
		 */
		public void encode_in( NdrBuffer _dst) throws NdrException {
			_dst.enc_ndr_referent( server_name, 1 );
			if( server_name != null ) {
				_dst.enc_ndr_string( server_name );
			}
			_dst.enc_ndr_string( computer_name );
			int _client_challenges = 8;
			int _client_challengei = _dst.index;
			_dst.advance( 1 * _client_challenges );
			_dst = _dst.derive( _client_challengei );
			for( int _i = 0; _i < _client_challenges; _i++ ) {
				_dst.enc_ndr_small( client_challenge[_i] );
			}
		}
		/**
		 * The reply is 8 challenge bytes followed by the 32-bit return status.
		 */
		public void decode_out( NdrBuffer _src ) throws NdrException {
			int _server_challenges = 8;
			int _server_challengei = _src.index;
			_src.advance( 1 * _server_challenges );
			if( server_challenge == null ) {
				if( _server_challenges < 0 || _server_challenges > 0xFFFF ) throw new NdrException( "invalid array conformance" );
				server_challenge = new byte[_server_challenges];
			}
			_src = _src.derive( _server_challengei );
			for( int _i = 0; _i < _server_challenges; _i++ ) {
				server_challenge[_i] = (byte)_src.dec_ndr_small();
			}
			// Read through the derived buffer, which now sits just past the 8 challenge bytes.
			retval = _src.dec_ndr_long();
		}
	}

	/**
	 * Fixed 16-byte key, byte-aligned; encode needs key to hold at least 16 bytes.
	 */
	public static class NetrUserSessionKey extends NdrObject {
		public byte[] key;
		public void encode( NdrBuffer _dst) throws NdrException {
			_dst.align(1);
			int _keys = 16;
			int _keyi = _dst.index;
			_dst.advance( 1 * _keys );
			_dst = _dst.derive( _keyi );
			for( int _i = 0; _i < _keys; _i++ ) {
				_dst.enc_ndr_small( key[_i] );
			}
		}
		public void decode( NdrBuffer _src ) throws NdrException {
			_src.align(1);
			int _keys = 16;
			int _keyi = _src.index;
			_src.advance( 1 * _keys );
			if( key == null ) {
				if( _keys < 0 || _keys > 0xFFFF ) throw new NdrException( "invalid array conformance" );
				key = new byte[_keys];
			}
			_src = _src.derive( _keyi );
			for( int _i = 0; _i < _keys; _i++ ) {
				key[_i] = (byte)_src.dec_ndr_small();
			}
		}
	}
	
	/**
	 * Fixed 8-byte key, byte-aligned; encode needs key to hold at least 8 bytes.
	 */
	public static class NetrLMSessionKey extends NdrObject {
		public byte[] key;
		public void encode( NdrBuffer _dst) throws NdrException {
			_dst.align(1);
			int _keys = 8;
			int _keyi = _dst.index;
			_dst.advance( 1 * _keys );
			_dst = _dst.derive( _keyi );
			for( int _i = 0; _i < _keys; _i++ ) {
				_dst.enc_ndr_small( key[_i] );
			}
		}
		public void decode( NdrBuffer _src ) throws NdrException {
			_src.align(1);
			int _keys = 8;
			int _keyi = _src.index;
			_src.advance( 1 * _keys );
			if( key == null ) {
				if( _keys < 0 || _keys > 0xFFFF ) throw new NdrException( "invalid array conformance" );
				key = new byte[_keys];
			}
			_src = _src.derive( _keyi );
			for( int _i = 0; _i < _keys; _i++ ) {
				key[_i] = (byte)_src.dec_ndr_small();
			}
		}
	}

	/**
	 * SID pointer plus attribute word, 8 bytes inline; the SID body goes to the deferred buffer.
	 */
	public static class NetrSidAndAttributes extends NdrObject {
		public rpc.sid_t sid;
		public int attributes;
		public void encode( NdrBuffer _dst) throws NdrException {
			_dst.align(4);
			_dst.enc_ndr_referent( sid, 1 );
			_dst.enc_ndr_long( attributes );
			if( sid != null ) {
				_dst = _dst.deferred;
				sid.encode( _dst );
			}
		}
		public void decode( NdrBuffer _src ) throws NdrException {
			_src.align(4);
			int _sidp = _src.dec_ndr_long();
			attributes = _src.dec_ndr_long();
			// A zero pointer leaves any existing sid in place; sid is created only when a body
			// follows.
			if( _sidp != 0 ) {
				if( sid == null ) {
					sid = new rpc.sid_t();
				}
				_src = _src.deferred;
				sid.decode( _src );
			}
		}
	}

	/**
	 * Validation info returned by a SAM logon. Six 64-bit times force 8-byte alignment, followed
	 * by counted strings, counters, the group list, two keys and extra SIDs. To encode, every
	 * string, groups, key, lm_session_key and unknown must be non-null; logon_domain and
	 * extra_sids may be null.
	 */
	public static class NetrSamInfo2 extends NdrObject {
		public long last_logon;
		public long last_logoff;
		public long kick_off_time;
		public long last_password_change;
		public long allow_password_change;
		public long force_password_change;
		public rpc.unicode_string account_name;
		public rpc.unicode_string full_name;
		public rpc.unicode_string logon_script;
		public rpc.unicode_string profile_path;
		public rpc.unicode_string home_directory;
		public rpc.unicode_string home_drive;
		public short logon_count;
		public short bad_password_count;
		public int rid;
		public int primary_gid;
		public samr.SamrRidWithAttributeArray groups;
		public int user_flags;
		public NetrUserSessionKey key;
		public rpc.unicode_string logon_server;
		public rpc.unicode_string domain;
		public rpc.sid_t logon_domain;
		public NetrLMSessionKey lm_session_key;
		public int acct_flags;
		/**
		 * Seven 32-bit words carried through as is; encode reads exactly 7 entries.
		 */
		public int[] unknown;
		/**
		 * sid_count is written inline and reused as the conformance of extra_sids, so it must not
		 * exceed that array's length on encode.
		 */
		public int sid_count;
		public NetrSidAndAttributes[] extra_sids;
		public void encode( NdrBuffer _dst) throws NdrException {
			_dst.align(8);
			_dst.enc_ndr_hyper( last_logon );
			_dst.enc_ndr_hyper( last_logoff );
			_dst.enc_ndr_hyper( kick_off_time );
			_dst.enc_ndr_hyper( last_password_change );
			_dst.enc_ndr_hyper( allow_password_change );
			_dst.enc_ndr_hyper( force_password_change );
			_dst.enc_ndr_short( account_name.length );
			_dst.enc_ndr_short( account_name.maximum_length );
			_dst.enc_ndr_referent( account_name.buffer, 1 );
			_dst.enc_ndr_short( full_name.length );
			_dst.enc_ndr_short( full_name.maximum_length );
			_dst.enc_ndr_referent( full_name.buffer, 1 );
			_dst.enc_ndr_short( logon_script.length );
			_dst.enc_ndr_short( logon_script.maximum_length );
			_dst.enc_ndr_referent( logon_script.buffer, 1 );
			_dst.enc_ndr_short( profile_path.length );
			_dst.enc_ndr_short( profile_path.maximum_length );
			_dst.enc_ndr_referent( profile_path.buffer, 1 );
			_dst.enc_ndr_short( home_directory.length );
			_dst.enc_ndr_short( home_directory.maximum_length );
			_dst.enc_ndr_referent( home_directory.buffer, 1 );
			_dst.enc_ndr_short( home_drive.length );
			_dst.enc_ndr_short( home_drive.maximum_length );
			_dst.enc_ndr_referent( home_drive.buffer, 1 );
			_dst.enc_ndr_short( logon_count );
			_dst.enc_ndr_short( bad_password_count );
			_dst.enc_ndr_long( rid );
			_dst.enc_ndr_long( primary_gid );
			// groups.count goes inline here and again as the conformance of the rids array in the
			// deferred data.
			_dst.enc_ndr_long( groups.count );
			_dst.enc_ndr_referent( groups.rids, 1 );
			_dst.enc_ndr_long( user_flags );
			// Reserve the 16-byte user session key slot after user_flags; it is back-filled after
			// the group entries are deferred.
			int _key_keys = 16;
			int _key_keyi = _dst.index;
			_dst.advance( 1 * _key_keys );
			_dst.enc_ndr_short( logon_server.length );
			_dst.enc_ndr_short( logon_server.maximum_length );
			_dst.enc_ndr_referent( logon_server.buffer, 1 );
			_dst.enc_ndr_short( domain.length );
			_dst.enc_ndr_short( domain.maximum_length );
			_dst.enc_ndr_referent( domain.buffer, 1 );
			_dst.enc_ndr_referent( logon_domain, 1 );
			// 8-byte LM session key slot, right after the logon_domain pointer.
			int _lm_session_key_keys = 8;
			int _lm_session_key_keyi = _dst.index;
			_dst.advance( 1 * _lm_session_key_keys );
			_dst.enc_ndr_long( acct_flags );
			// Seven words reserved: 7 * 4 = 28 bytes.
			int _unknowns = 7;
			int _unknowni = _dst.index;
			_dst.advance( 4 * _unknowns );
			_dst.enc_ndr_long( sid_count );
			_dst.enc_ndr_referent( extra_sids, 1 );
			if( account_name.buffer != null ) {
				_dst = _dst.deferred;
				int _account_name_bufferl = account_name.length / 2;
				int _account_name_buffers = account_name.maximum_length / 2;
				_dst.enc_ndr_long( _account_name_buffers );
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _account_name_bufferl );
				int _account_name_bufferi = _dst.index;
				_dst.advance( 2 * _account_name_bufferl );
				_dst = _dst.derive( _account_name_bufferi );
				for( int _i = 0; _i < _account_name_bufferl; _i++ ) {
					_dst.enc_ndr_short( account_name.buffer[_i] );
				}
			}
			if( full_name.buffer != null ) {
				_dst = _dst.deferred;
				int _full_name_bufferl = full_name.length / 2;
				int _full_name_buffers = full_name.maximum_length / 2;
				_dst.enc_ndr_long( _full_name_buffers );
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _full_name_bufferl );
				int _full_name_bufferi = _dst.index;
				_dst.advance( 2 * _full_name_bufferl );
				_dst = _dst.derive( _full_name_bufferi );
				for( int _i = 0; _i < _full_name_bufferl; _i++ ) {
					_dst.enc_ndr_short( full_name.buffer[_i] );
				}
			}
			if( logon_script.buffer != null ) {
				_dst = _dst.deferred;
				int _logon_script_bufferl = logon_script.length / 2;
				int _logon_script_buffers = logon_script.maximum_length / 2;
				_dst.enc_ndr_long( _logon_script_buffers );
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _logon_script_bufferl );
				int _logon_script_bufferi = _dst.index;
				_dst.advance( 2 * _logon_script_bufferl );
				_dst = _dst.derive( _logon_script_bufferi );
				for( int _i = 0; _i < _logon_script_bufferl; _i++ ) {
					_dst.enc_ndr_short( logon_script.buffer[_i] );
				}
			}
			if( profile_path.buffer != null ) {
				_dst = _dst.deferred;
				int _profile_path_bufferl = profile_path.length / 2;
				int _profile_path_buffers = profile_path.maximum_length / 2;
				_dst.enc_ndr_long( _profile_path_buffers );
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _profile_path_bufferl );
				int _profile_path_bufferi = _dst.index;
				_dst.advance( 2 * _profile_path_bufferl );
				_dst = _dst.derive( _profile_path_bufferi );
				for( int _i = 0; _i < _profile_path_bufferl; _i++ ) {
					_dst.enc_ndr_short( profile_path.buffer[_i] );
				}
			}
			if( home_directory.buffer != null ) {
				_dst = _dst.deferred;
				int _home_directory_bufferl = home_directory.length / 2;
				int _home_directory_buffers = home_directory.maximum_length / 2;
				_dst.enc_ndr_long( _home_directory_buffers );
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _home_directory_bufferl );
				int _home_directory_bufferi = _dst.index;
				_dst.advance( 2 * _home_directory_bufferl );
				_dst = _dst.derive( _home_directory_bufferi );
				for( int _i = 0; _i < _home_directory_bufferl; _i++ ) {
					_dst.enc_ndr_short( home_directory.buffer[_i] );
				}
			}
			if( home_drive.buffer != null ) {
				_dst = _dst.deferred;
				int _home_drive_bufferl = home_drive.length / 2;
				int _home_drive_buffers = home_drive.maximum_length / 2;
				_dst.enc_ndr_long( _home_drive_buffers );
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _home_drive_bufferl );
				int _home_drive_bufferi = _dst.index;
				_dst.advance( 2 * _home_drive_bufferl );
				_dst = _dst.derive( _home_drive_bufferi );
				for( int _i = 0; _i < _home_drive_bufferl; _i++ ) {
					_dst.enc_ndr_short( home_drive.buffer[_i] );
				}
			}
			if( groups.rids != null ) {
				_dst = _dst.deferred;
				int _groups_ridss = groups.count;
				_dst.enc_ndr_long( _groups_ridss );
				int _groups_ridsi = _dst.index;
				// Each group entry is reserved as 8 bytes: a count of 3 reserves 24 bytes.
				_dst.advance( 8 * _groups_ridss );
				_dst = _dst.derive( _groups_ridsi );
				for( int _i = 0; _i < _groups_ridss; _i++ ) {
					// groups.rids must hold count non-null entries.
					groups.rids[_i].encode( _dst );
				}
			}
			// Back-fill the user session key; the deferred data for logon_server and domain
			// follows.
			_dst = _dst.derive( _key_keyi );
			for( int _i = 0; _i < _key_keys; _i++ ) {
				_dst.enc_ndr_small( key.key[_i] );
			}
			if( logon_server.buffer != null ) {
				_dst = _dst.deferred;
				int _logon_server_bufferl = logon_server.length / 2;
				int _logon_server_buffers = logon_server.maximum_length / 2;
				_dst.enc_ndr_long( _logon_server_buffers );
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _logon_server_bufferl );
				int _logon_server_bufferi = _dst.index;
				_dst.advance( 2 * _logon_server_bufferl );
				_dst = _dst.derive( _logon_server_bufferi );
				for( int _i = 0; _i < _logon_server_bufferl; _i++ ) {
					_dst.enc_ndr_short( logon_server.buffer[_i] );
				}
			}
			if( domain.buffer != null ) {
				_dst = _dst.deferred;
				int _domain_bufferl = domain.length / 2;
				int _domain_buffers = domain.maximum_length / 2;
				_dst.enc_ndr_long( _domain_buffers );
				_dst.enc_ndr_long( 0 );
				_dst.enc_ndr_long( _domain_bufferl );
				int _domain_bufferi = _dst.index;
				_dst.advance( 2 * _domain_bufferl );
				_dst = _dst.derive( _domain_bufferi );
				for( int _i = 0; _i < _domain_bufferl; _i++ ) {
					_dst.enc_ndr_short( domain.buffer[_i] );
				}
			}
			if( logon_domain != null ) {
				_dst = _dst.deferred;
				logon_domain.encode( _dst );
			}
			// Back-fill the LM session key, then the seven words.
			_dst = _dst.derive( _lm_session_key_keyi );
			for( int _i = 0; _i < _lm_session_key_keys; _i++ ) {
				_dst.enc_ndr_small( lm_session_key.key[_i] );
			}
			_dst = _dst.derive( _unknowni );
			for( int _i = 0; _i < _unknowns; _i++ ) {
				_dst.enc_ndr_long( unknown[_i] );
			}
			if( extra_sids != null ) {
				_dst = _dst.deferred;
				int _extra_sidss = sid_count;
				_dst.enc_ndr_long( _extra_sidss );
				int _extra_sidsi = _dst.index;
				// Each NetrSidAndAttributes takes 8 bytes inline, pointer plus attributes; its SID
				// body is deferred further.
				_dst.advance( 8 * _extra_sidss );
				_dst = _dst.derive( _extra_sidsi );
				for( int _i = 0; _i < _extra_sidss; _i++ ) {
					// extra_sids must hold sid_count non-null entries.
					extra_sids[_i].encode( _dst );
				}
			}
		}
		/**
		 * Reads the inline part in encode's order, then the deferred data strictly in pointer
		 * order: six strings, groups, the user key back-fill, logon_server, domain, logon_domain,
		 * the LM key back-fill, the seven words, and extra SIDs.
		 */
		public void decode( NdrBuffer _src ) throws NdrException {
			_src.align(8);
			last_logon = _src.dec_ndr_hyper();
			last_logoff = _src.dec_ndr_hyper();
			kick_off_time = _src.dec_ndr_hyper();
			last_password_change = _src.dec_ndr_hyper();
			allow_password_change = _src.dec_ndr_hyper();
			force_password_change = _src.dec_ndr_hyper();
			_src.align(4);
			if( account_name == null ) {
				account_name = new rpc.unicode_string();
			}
			account_name.length = (short)_src.dec_ndr_short();
			account_name.maximum_length = (short)_src.dec_ndr_short();
			int _account_name_bufferp = _src.dec_ndr_long();
			_src.align(4);
			if( full_name == null ) {
				full_name = new rpc.unicode_string();
			}
			full_name.length = (short)_src.dec_ndr_short();
			full_name.maximum_length = (short)_src.dec_ndr_short();
			int _full_name_bufferp = _src.dec_ndr_long();
			_src.align(4);
			if( logon_script == null ) {
				logon_script = new rpc.unicode_string();
			}
			logon_script.length = (short)_src.dec_ndr_short();
			logon_script.maximum_length = (short)_src.dec_ndr_short();
			int _logon_script_bufferp = _src.dec_ndr_long();
			_src.align(4);
			if( profile_path == null ) {
				profile_path = new rpc.unicode_string();
			}
			profile_path.length = (short)_src.dec_ndr_short();
			profile_path.maximum_length = (short)_src.dec_ndr_short();
			int _profile_path_bufferp = _src.dec_ndr_long();
			_src.align(4);
			if( home_directory == null ) {
				home_directory = new rpc.unicode_string();
			}
			home_directory.length = (short)_src.dec_ndr_short();
			home_directory.maximum_length = (short)_src.dec_ndr_short();
			int _home_directory_bufferp = _src.dec_ndr_long();
			_src.align(4);
			if( home_drive == null ) {
				home_drive = new rpc.unicode_string();
			}
			home_drive.length = (short)_src.dec_ndr_short();
			home_drive.maximum_length = (short)_src.dec_ndr_short();
			int _home_drive_bufferp = _src.dec_ndr_long();
			logon_count = (short)_src.dec_ndr_short();
			bad_password_count = (short)_src.dec_ndr_short();
			rid = _src.dec_ndr_long();
			primary_gid = _src.dec_ndr_long();
			_src.align(4);
			if( groups == null ) {
				groups = new samr.SamrRidWithAttributeArray();
			}
			// groups.count comes from the inline word; the rids array is sized later from the
			// deferred max count.
			groups.count = _src.dec_ndr_long();
			int _groups_ridsp = _src.dec_ndr_long();
			user_flags = _src.dec_ndr_long();
			_src.align(1);
			if( key == null ) {
				key = new NetrUserSessionKey();
			}
			int _key_keys = 16;
			int _key_keyi = _src.index;
			// Skip the 16 key bytes now; they are copied out once the group entries are read.
			_src.advance( 1 * _key_keys );
			_src.align(4);
			if( logon_server == null ) {
				logon_server = new rpc.unicode_string();
			}
			logon_server.length = (short)_src.dec_ndr_short();
			logon_server.maximum_length = (short)_src.dec_ndr_short();
			int _logon_server_bufferp = _src.dec_ndr_long();
			_src.align(4);
			if( domain == null ) {
				domain = new rpc.unicode_string();
			}
			domain.length = (short)_src.dec_ndr_short();
			domain.maximum_length = (short)_src.dec_ndr_short();
			int _domain_bufferp = _src.dec_ndr_long();
			int _logon_domainp = _src.dec_ndr_long();
			_src.align(1);
			if( lm_session_key == null ) {
				lm_session_key = new NetrLMSessionKey();
			}
			int _lm_session_key_keys = 8;
			int _lm_session_key_keyi = _src.index;
			_src.advance( 1 * _lm_session_key_keys );
			acct_flags = _src.dec_ndr_long();
			int _unknowns = 7;
			int _unknowni = _src.index;
			_src.advance( 4 * _unknowns );
			sid_count = _src.dec_ndr_long();
			int _extra_sidsp = _src.dec_ndr_long();
			if( _account_name_bufferp != 0 ) {
				_src = _src.deferred;
				int _account_name_buffers = _src.dec_ndr_long();
				_src.dec_ndr_long();
				int _account_name_bufferl = _src.dec_ndr_long();
				int _account_name_bufferi = _src.index;
				_src.advance( 2 * _account_name_bufferl );
				if( account_name.buffer == null ) {
					if( _account_name_buffers < 0 || _account_name_buffers > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					account_name.buffer = new short[_account_name_buffers];
				}
				_src = _src.derive( _account_name_bufferi );
				for( int _i = 0; _i < _account_name_bufferl; _i++ ) {
					account_name.buffer[_i] = (short)_src.dec_ndr_short();
				}
			}
			if( _full_name_bufferp != 0 ) {
				_src = _src.deferred;
				int _full_name_buffers = _src.dec_ndr_long();
				_src.dec_ndr_long();
				int _full_name_bufferl = _src.dec_ndr_long();
				int _full_name_bufferi = _src.index;
				_src.advance( 2 * _full_name_bufferl );
				if( full_name.buffer == null ) {
					if( _full_name_buffers < 0 || _full_name_buffers > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					full_name.buffer = new short[_full_name_buffers];
				}
				_src = _src.derive( _full_name_bufferi );
				for( int _i = 0; _i < _full_name_bufferl; _i++ ) {
					full_name.buffer[_i] = (short)_src.dec_ndr_short();
				}
			}
			if( _logon_script_bufferp != 0 ) {
				_src = _src.deferred;
				int _logon_script_buffers = _src.dec_ndr_long();
				_src.dec_ndr_long();
				int _logon_script_bufferl = _src.dec_ndr_long();
				int _logon_script_bufferi = _src.index;
				_src.advance( 2 * _logon_script_bufferl );
				if( logon_script.buffer == null ) {
					if( _logon_script_buffers < 0 || _logon_script_buffers > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					logon_script.buffer = new short[_logon_script_buffers];
				}
				_src = _src.derive( _logon_script_bufferi );
				for( int _i = 0; _i < _logon_script_bufferl; _i++ ) {
					logon_script.buffer[_i] = (short)_src.dec_ndr_short();
				}
			}
			if( _profile_path_bufferp != 0 ) {
				_src = _src.deferred;
				int _profile_path_buffers = _src.dec_ndr_long();
				_src.dec_ndr_long();
				int _profile_path_bufferl = _src.dec_ndr_long();
				int _profile_path_bufferi = _src.index;
				_src.advance( 2 * _profile_path_bufferl );
				if( profile_path.buffer == null ) {
					if( _profile_path_buffers < 0 || _profile_path_buffers > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					profile_path.buffer = new short[_profile_path_buffers];
				}
				_src = _src.derive( _profile_path_bufferi );
				for( int _i = 0; _i < _profile_path_bufferl; _i++ ) {
					profile_path.buffer[_i] = (short)_src.dec_ndr_short();
				}
			}
			if( _home_directory_bufferp != 0 ) {
				_src = _src.deferred;
				int _home_directory_buffers = _src.dec_ndr_long();
				_src.dec_ndr_long();
				int _home_directory_bufferl = _src.dec_ndr_long();
				int _home_directory_bufferi = _src.index;
				_src.advance( 2 * _home_directory_bufferl );
				if( home_directory.buffer == null ) {
					if( _home_directory_buffers < 0 || _home_directory_buffers > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					home_directory.buffer = new short[_home_directory_buffers];
				}
				_src = _src.derive( _home_directory_bufferi );
				for( int _i = 0; _i < _home_directory_bufferl; _i++ ) {
					home_directory.buffer[_i] = (short)_src.dec_ndr_short();
				}
			}
			if( _home_drive_bufferp != 0 ) {
				_src = _src.deferred;
				int _home_drive_buffers = _src.dec_ndr_long();
				_src.dec_ndr_long();
				int _home_drive_bufferl = _src.dec_ndr_long();
				int _home_drive_bufferi = _src.index;
				_src.advance( 2 * _home_drive_bufferl );
				if( home_drive.buffer == null ) {
					if( _home_drive_buffers < 0 || _home_drive_buffers > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					home_drive.buffer = new short[_home_drive_buffers];
				}
				_src = _src.derive( _home_drive_bufferi );
				for( int _i = 0; _i < _home_drive_bufferl; _i++ ) {
					home_drive.buffer[_i] = (short)_src.dec_ndr_short();
				}
			}
			if( _groups_ridsp != 0 ) {
				_src = _src.deferred;
				// The array is sized from this deferred max count, not from groups.count.
				int _groups_ridss = _src.dec_ndr_long();
				int _groups_ridsi = _src.index;
				_src.advance( 8 * _groups_ridss );
				if( groups.rids == null ) {
					if( _groups_ridss < 0 || _groups_ridss > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					groups.rids = new samr.SamrRidWithAttribute[_groups_ridss];
				}
				_src = _src.derive( _groups_ridsi );
				for( int _i = 0; _i < _groups_ridss; _i++ ) {
					// Existing entries are reused; missing ones are created before decoding into
					// them.
					if( groups.rids[_i] == null ) {
						groups.rids[_i] = new samr.SamrRidWithAttribute();
					}
					groups.rids[_i].decode( _src );
				}
			}
			if( key.key == null ) {
				// The key sizes are constants, so this range check never throws.
				if( _key_keys < 0 || _key_keys > 0xFFFF ) throw new NdrException( "invalid array conformance" );
				key.key = new byte[_key_keys];
			}
			_src = _src.derive( _key_keyi );
			for( int _i = 0; _i < _key_keys; _i++ ) {
				key.key[_i] = (byte)_src.dec_ndr_small();
			}
			if( _logon_server_bufferp != 0 ) {
				_src = _src.deferred;
				int _logon_server_buffers = _src.dec_ndr_long();
				_src.dec_ndr_long();
				int _logon_server_bufferl = _src.dec_ndr_long();
				int _logon_server_bufferi = _src.index;
				_src.advance( 2 * _logon_server_bufferl );
				if( logon_server.buffer == null ) {
					if( _logon_server_buffers < 0 || _logon_server_buffers > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					logon_server.buffer = new short[_logon_server_buffers];
				}
				_src = _src.derive( _logon_server_bufferi );
				for( int _i = 0; _i < _logon_server_bufferl; _i++ ) {
					logon_server.buffer[_i] = (short)_src.dec_ndr_short();
				}
			}
			if( _domain_bufferp != 0 ) {
				_src = _src.deferred;
				int _domain_buffers = _src.dec_ndr_long();
				_src.dec_ndr_long();
				int _domain_bufferl = _src.dec_ndr_long();
				int _domain_bufferi = _src.index;
				_src.advance( 2 * _domain_bufferl );
				if( domain.buffer == null ) {
					if( _domain_buffers < 0 || _domain_buffers > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					domain.buffer = new short[_domain_buffers];
				}
				_src = _src.derive( _domain_bufferi );
				for( int _i = 0; _i < _domain_bufferl; _i++ ) {
					domain.buffer[_i] = (short)_src.dec_ndr_short();
				}
			}
			if( _logon_domainp != 0 ) {
				if( logon_domain == null ) {
					logon_domain = new rpc.sid_t();
				}
				_src = _src.deferred;
				logon_domain.decode( _src );
			}
			if( lm_session_key.key == null ) {
				if( _lm_session_key_keys < 0 || _lm_session_key_keys > 0xFFFF ) throw new NdrException( "invalid array conformance" );
				lm_session_key.key = new byte[_lm_session_key_keys];
			}
			_src = _src.derive( _lm_session_key_keyi );
			for( int _i = 0; _i < _lm_session_key_keys; _i++ ) {
				lm_session_key.key[_i] = (byte)_src.dec_ndr_small();
			}
			if( unknown == null ) {
				if( _unknowns < 0 || _unknowns > 0xFFFF ) throw new NdrException( "invalid array conformance" );
				unknown = new int[_unknowns];
			}
			_src = _src.derive( _unknowni );
			for( int _i = 0; _i < _unknowns; _i++ ) {
				unknown[_i] = _src.dec_ndr_long();
			}
			// A zero pointer leaves extra_sids as it was; sid_count is still taken from the inline
			// word.
			if( _extra_sidsp != 0 ) {
				_src = _src.deferred;
				int _extra_sidss = _src.dec_ndr_long();
				int _extra_sidsi = _src.index;
				_src.advance( 8 * _extra_sidss );
				if( extra_sids == null ) {
					if( _extra_sidss < 0 || _extra_sidss > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					extra_sids = new NetrSidAndAttributes[_extra_sidss];
				}
				_src = _src.derive( _extra_sidsi );
				for( int _i = 0; _i < _extra_sidss; _i++ ) {
					if( extra_sids[_i] == null ) {
						extra_sids[_i] = new NetrSidAndAttributes();
					}
					extra_sids[_i].decode( _src );
				}
			}
		}
	}

	public static class NetrLogonSamLogon extends DcerpcMessage {
		/**
		 * Operation number sent in the request header.
		 */
		public int getOpnum() { return 0x02; }
		public int retval;
		public String logon_server;	/* [in,string,charset(UTF16)] uint16 * */
		public String computer_name;	/* [in,string,charset(UTF16)] uint16 * */
		public NetrAuthenticator authenticator;	/* [in,ptr] netr_Authenticator * */
		public NetrAuthenticator return_authenticator; /* [in,out,ptr] netr_Authenticator * */
		public short logon_level;	/* [in] uint16 */
		public NdrObject logon;	/* [in,switch_is(logon_level)] netr_LogonLevel *logon */
		public short validation_level;	/* [in] uint16 */
		public NdrObject validation;	/* [out,ptr,switch_is(validation_level)] netr_Validation *validation */
		public byte authoritative;	/* [out] uint8 * */

		/**
		 * logon must be the body matching logon_level. When validation is null, decode_out creates
		 * a NetrSamInfo2 whatever validation_level says.
		 */
		public NetrLogonSamLogon(String logon_server, String computer_name, NetrAuthenticator authenticator,
						NetrAuthenticator return_authenticator, short logon_level, NdrObject logon, short validation_level,
						NdrObject validation, byte authoritative) {
						this.logon_server = logon_server;
						this.computer_name = computer_name;
						this.authenticator = authenticator;
						this.return_authenticator = return_authenticator;
						this.logon_level = logon_level;
						this.logon = logon;
						this.validation_level = validation_level;
						this.validation = validation;
						this.authoritative = authoritative;
		}
		
		public void encode_in( NdrBuffer _dst) throws NdrException {
			_dst.enc_ndr_referent( logon_server, 1 );
			if( logon_server != null ) {
				_dst.enc_ndr_string( logon_server );
			}
			_dst.enc_ndr_referent( computer_name, 1 );
			if( computer_name != null ) {
				_dst.enc_ndr_string( computer_name );
			}
			_dst.enc_ndr_referent( authenticator, 1 );
			if( authenticator != null ) {
				authenticator.encode( _dst );
			}
			_dst.enc_ndr_referent( return_authenticator, 1 );
			if( return_authenticator != null ) {
				return_authenticator.encode( _dst );
			}
			_dst.enc_ndr_short( logon_level );
			// logon_level is sent twice: once as the parameter and once as the union discriminant
			// ahead of the logon pointer.
			_dst.enc_ndr_short( logon_level );
			_dst.enc_ndr_referent( logon, 1 );
			if( logon != null ) {
				// After this step _dst is the deferred buffer, so validation_level is written
				// after the logon body.
				_dst = _dst.deferred;
				logon.encode( _dst );
			}
			_dst.enc_ndr_short( validation_level );
		}
		public void decode_out( NdrBuffer _src ) throws NdrException {
			// return_authenticator comes back inline right after its pointer, not through the
			// deferred buffer.
			int _return_authenticatorp = _src.dec_ndr_long();
			if( _return_authenticatorp != 0 ) {
				if( return_authenticator == null ) {
					return_authenticator = new NetrAuthenticator();
				}
				return_authenticator.decode( _src );
			}
			// Union discriminant of validation, read and discarded; the type is fixed by
			// validation's class.
			_src.dec_ndr_short();
			int _validationp = _src.dec_ndr_long();
			if( _validationp != 0 ) {
				if(validation == null) {
					validation = new NetrSamInfo2();
				}
				_src = _src.deferred;
				validation.decode( _src );
			}
			// When validation was present, _src is now the deferred buffer, so authoritative and
			// retval are read after the validation data.
			authoritative = (byte)_src.dec_ndr_small();
			retval = _src.dec_ndr_long();
		}
	}

	public static final int DS_DOMAIN_IN_FOREST = 0x00000001;	/* domain is a member of the forest */
	public static final int DS_DOMAIN_DIRECT_OUTBOUND = 0x00000002;	/* Domain is directly trusted by the forest */
	public static final int DS_DOMAIN_TREE_ROOT = 0x00000004;	/* Domain is root of a tree in the forest */
	public static final int DS_DOMAIN_PRIMARY = 0x00000008;	/* Domain is the primary domain of queried srv */
	public static final int DS_DOMAIN_NATIVE_MODE = 0x00000010;	/* Primary domain is running in native mode */
	public static final int DS_DOMAIN_DIRECT_INBOUND = 0x00000020;	/* Domain is directly trusts the forest */

	/**
	 * The inline part is 44 bytes: two string pointers (8), four 32-bit fields (16), the SID
	 * pointer (4) and a 16-byte GUID. That is why NetrTrustedDomainArray steps 44 bytes per entry.
	 * domain_guid must be non-null with 6 node bytes to encode.
	 */
	public static class NetrDomainTrust extends NdrObject {
		public String netbios_domain_name;
		public String dns_domain_name;
		public int flags;
		public int parent_index;
		public int trust_type;
		public int trust_attributes;
		public rpc.sid_t domain_sid;
		public rpc.uuid_t domain_guid;
		public void encode( NdrBuffer _dst) throws NdrException {
			_dst.align(4);
			_dst.enc_ndr_referent( netbios_domain_name, 1 );
			_dst.enc_ndr_referent( dns_domain_name, 1 );
			_dst.enc_ndr_long( flags );
			_dst.enc_ndr_long( parent_index );
			_dst.enc_ndr_long( trust_type );			
			_dst.enc_ndr_long( trust_attributes );
			_dst.enc_ndr_referent( domain_sid, 1 );
			_dst.enc_ndr_long( domain_guid.time_low );
			_dst.enc_ndr_short( domain_guid.time_mid );
			_dst.enc_ndr_short( domain_guid.time_hi_and_version );
			_dst.enc_ndr_small( domain_guid.clock_seq_hi_and_reserved );
			_dst.enc_ndr_small( domain_guid.clock_seq_low );
			// Only the 6 GUID node bytes use the reserve-and-back-fill pattern; the other GUID
			// fields are written in place.
			int _domain_guid_nodes = 6;
			int _domain_guid_nodei = _dst.index;
			_dst.advance( 1 * _domain_guid_nodes );
			if( netbios_domain_name != null ) {
				_dst = _dst.deferred;
				_dst.enc_ndr_string( netbios_domain_name );
			}
			if( dns_domain_name != null ) {
				_dst = _dst.deferred;
				_dst.enc_ndr_string( dns_domain_name );
			}
			if( domain_sid != null ) {
				_dst = _dst.deferred;
				domain_sid.encode( _dst );
			}
			// The node bytes are back-filled after the deferred strings and SID.
			_dst = _dst.derive( _domain_guid_nodei );
			for( int _i = 0; _i < _domain_guid_nodes; _i++ ) {
				_dst.enc_ndr_small( domain_guid.node[_i] );
			}
		}
		public void decode( NdrBuffer _src ) throws NdrException {
			_src.align(4);
			int _netbios_domain_namep = _src.dec_ndr_long();
			int _dns_domain_namep = _src.dec_ndr_long();
			flags = _src.dec_ndr_long();
			parent_index = _src.dec_ndr_long();
			trust_type = _src.dec_ndr_long();
			trust_attributes = _src.dec_ndr_long();
			int _domain_sidp = _src.dec_ndr_long();
			_src.align(4);
			if( domain_guid == null ) {
				domain_guid = new rpc.uuid_t();
			}
			domain_guid.time_low = _src.dec_ndr_long();
			domain_guid.time_mid = (short)_src.dec_ndr_short();
			domain_guid.time_hi_and_version = (short)_src.dec_ndr_short();
			domain_guid.clock_seq_hi_and_reserved = (byte)_src.dec_ndr_small();
			domain_guid.clock_seq_low = (byte)_src.dec_ndr_small();
			int _domain_guid_nodes = 6;
			int _domain_guid_nodei = _src.index;
			_src.advance( 1 * _domain_guid_nodes );
			// Deferred data comes in pointer order: NetBIOS name, DNS name, then SID.
			if( _netbios_domain_namep != 0 ) {
				_src = _src.deferred;
				netbios_domain_name = _src.dec_ndr_string();
			}
			if( _dns_domain_namep != 0 ) {
				_src = _src.deferred;
				dns_domain_name = _src.dec_ndr_string();
			}
			if( _domain_sidp != 0 ) {
				if( domain_sid == null ) {
					domain_sid = new rpc.sid_t();
				}
				_src = _src.deferred;
				domain_sid.decode( _src );
			}
			// The size is the constant 6, so this range check never throws; an existing node array
			// is reused.
			if( domain_guid.node == null ) {
				if( _domain_guid_nodes < 0 || _domain_guid_nodes > 0xFFFF ) throw new NdrException( "invalid array conformance" );
				domain_guid.node = new byte[_domain_guid_nodes];
			}
			_src = _src.derive( _domain_guid_nodei );
			for( int _i = 0; _i < _domain_guid_nodes; _i++ ) {
				domain_guid.node[_i] = (byte)_src.dec_ndr_small();
			}
		}
	}

	public static class NetrServerAuthenticate2 extends DcerpcMessage {
		/**
		 * Operation number sent in the request header.
		 */
		public int getOpnum() { return 0x0F; }
		public int retval;
		public String server_name;	/* [in,unique,string,charset(UTF16)] uint16 * */
		public String account_name;	/* [in,ref,string,charset(UTF16)] uint16 * */
		public short secure_channel_type;	/* [in] netr_SchannelType secure_channel_type */
		public String computer_name;	/* [in,string,charset(UTF16)] uint16 * */
		public byte[] client_credential;	/* [in] */
		public byte[] server_credential;	/* [out] */
		public int negotiate_flags;	/* [in,out] netr_NegotiateFlags negotiate_flags */
		
		public NetrServerAuthenticate2( String server_name, String account_name, short secure_channel_type,
						String computer_name, byte[] client_credential, byte[] server_credential, int negotiate_flags ) {
			this.server_name = server_name;
			this.account_name = account_name;
			this.secure_channel_type = secure_channel_type;
			this.computer_name = computer_name;
			this.client_credential = client_credential;
			this.server_credential = server_credential;
			this.negotiate_flags = negotiate_flags;
		}

		public void encode_in( NdrBuffer _dst) throws NdrException {
			// Keep the caller's buffer. _dst is replaced by a derived buffer below, and the final
			// setIndex copies its position back so the caller's index includes the credential and
			// negotiate flags.
			NdrBuffer _start = _dst;
			_dst.enc_ndr_referent( server_name, 1 );
			if( server_name != null ) {
				_dst.enc_ndr_string( server_name );
			}
			// account_name and computer_name are written without a referent; only server_name
			// carries one.
			_dst.enc_ndr_string( account_name );
			_dst.enc_ndr_short( secure_channel_type );
			_dst.enc_ndr_string( computer_name );
			int _client_credentials = 8;
			int _client_credentiali = _dst.index;
			_dst.advance( 1 * _client_credentials );
			_dst = _dst.derive( _client_credentiali );
			for( int _i = 0; _i < _client_credentials; _i++ ) {
				_dst.enc_ndr_small( client_credential[_i] );
			}
			_dst.enc_ndr_long( negotiate_flags );
			_start.setIndex( _dst.getIndex() );
		}
		/**
		 * The reply is 8 credential bytes, the negotiate flags and then the return status.
		 * negotiate_flags is overwritten with the value from the reply.
		 */
		public void decode_out( NdrBuffer _src ) throws NdrException {
			int _server_credentials = 8;
			int _server_credentiali = _src.index;
			_src.advance( 1 * _server_credentials );
			if( server_credential == null ) {
				if( _server_credentials < 0 || _server_credentials > 0xFFFF ) throw new NdrException( "invalid array conformance" );
				server_credential = new byte[_server_credentials];
			}
			_src = _src.derive( _server_credentiali );
			for( int _i = 0; _i < _server_credentials; _i++ ) {
				server_credential[_i] = (byte)_src.dec_ndr_small();
			}
			negotiate_flags = _src.dec_ndr_long();
			retval = _src.dec_ndr_long();
		}
	}

	public static class NetrServerAuthenticate3 extends DcerpcMessage {
		/**
		 * Operation number sent in the request header.
		 */
		public int getOpnum() { return 0x1A; }
		public int retval;
		public String server_name;	/* [in,unique,string,charset(UTF16)] uint16 * */
		public String account_name;	/* [in,ref,string,charset(UTF16)] uint16 * */
		public short secure_channel_type;	/* [in] netr_SchannelType secure_channel_type */
		public String computer_name;	/* [in,string,charset(UTF16)] uint16 * */
		public byte[] client_credential;	/* [in] */
		public byte[] server_credential;	/* [out] */
		public int negotiate_flags;	/* [in,out] netr_NegotiateFlags negotiate_flags */
		public int account_rid;	/* [out] uint32 * */
		
		public NetrServerAuthenticate3( String server_name, String account_name, short secure_channel_type,
						String computer_name, byte[] client_credential, byte[] server_credential, int negotiate_flags, int account_rid ) {
			this.server_name = server_name;
			this.account_name = account_name;
			this.secure_channel_type = secure_channel_type;
			this.computer_name = computer_name;
			this.client_credential = client_credential;
			this.server_credential = server_credential;
			this.negotiate_flags = negotiate_flags;
			this.account_rid = account_rid;
		}

		public void encode_in( NdrBuffer _dst) throws NdrException {
			// Same as NetrServerAuthenticate2: the caller's buffer position is restored from the
			// derived buffer at the end.
			NdrBuffer _start = _dst;
			_dst.enc_ndr_referent( server_name, 1 );
			if( server_name != null ) {
				_dst.enc_ndr_string( server_name );
			}
			_dst.enc_ndr_string( account_name );
			_dst.enc_ndr_short( secure_channel_type );
			_dst.enc_ndr_string( computer_name );
			int _client_credentials = 8;
			int _client_credentiali = _dst.index;
			_dst.advance( 1 * _client_credentials );
			_dst = _dst.derive( _client_credentiali );
			for( int _i = 0; _i < _client_credentials; _i++ ) {
				_dst.enc_ndr_small( client_credential[_i] );
			}
			_dst.enc_ndr_long( negotiate_flags );
			_start.setIndex( _dst.getIndex() );
		}
		/**
		 * Like NetrServerAuthenticate2, but account_rid comes between the negotiate flags and the
		 * return status.
		 */
		public void decode_out( NdrBuffer _src ) throws NdrException {
			int _server_credentials = 8;
			int _server_credentiali = _src.index;
			_src.advance( 1 * _server_credentials );
			if( server_credential == null ) {
				if( _server_credentials < 0 || _server_credentials > 0xFFFF ) throw new NdrException( "invalid array conformance" );
				server_credential = new byte[_server_credentials];
			}
			_src = _src.derive( _server_credentiali );
			for( int _i = 0; _i < _server_credentials; _i++ ) {
				server_credential[_i] = (byte)_src.dec_ndr_small();
			}
			negotiate_flags = _src.dec_ndr_long();
			account_rid = _src.dec_ndr_long();
			retval = _src.dec_ndr_long();
		}
	}

	/**
	 * The count and a pointer go inline; the entries are deferred at 44 bytes each, so 3 domains
	 * reserve 132 bytes. To encode, domains must hold domain_count non-null entries.
	 */
	public static class NetrTrustedDomainArray extends NdrObject {
		public int domain_count;
		public NetrDomainTrust[] domains;
		public void encode( NdrBuffer _dst) throws NdrException {
			_dst.align(4);
			_dst.enc_ndr_long( domain_count );
			_dst.enc_ndr_referent( domains, 1 );
			if( domains != null ) {
				_dst = _dst.deferred;
				int _domainss = domain_count;
				_dst.enc_ndr_long( _domainss );
				int _domainsi = _dst.index;
				// Each entry's strings and SID go to the deferred buffer of the derived buffer as
				// each entry is encoded.
				_dst.advance( 44 * _domainss );
				_dst = _dst.derive( _domainsi );
				for( int _i = 0; _i < _domainss; _i++ ) {
					domains[_i].encode( _dst );
				}
			}
		}
		public void decode( NdrBuffer _src ) throws NdrException {
			_src.align(4);
			domain_count = _src.dec_ndr_long();
			int _domainsp = _src.dec_ndr_long();
			if( _domainsp != 0 ) {
				_src = _src.deferred;
				// The array is sized from this deferred max count, not from domain_count.
				int _domainss = _src.dec_ndr_long();
				int _domainsi = _src.index;
				_src.advance( 44 * _domainss );
				if( domains == null ) {
					if( _domainss < 0 || _domainss > 0xFFFF ) throw new NdrException( "invalid array conformance" );
					domains = new NetrDomainTrust[_domainss];
				}
				_src = _src.derive( _domainsi );
				for( int _i = 0; _i < _domainss; _i++ ) {
					// Existing entries are reused; missing ones are created before decoding.
					if( domains[_i] == null ) {
						domains[_i] = new NetrDomainTrust();
					}
					domains[_i].decode( _src );
				}
			}
		}
	}

	public static class NetrDsEnumerateDomainTrusts extends DcerpcMessage {
		/**
		 * Operation number sent in the request header.
		 */
		public int getOpnum() { return 0x28; }
		public int retval;
		
		/* In */
		public String server_name;	/* [in,unique,string,charset(UTF16)] uint16 * */
		public int flags;	/* [in] uint32 flags */
		
		/* Out */
		public NetrTrustedDomainArray domains;	/* [out] netr_DomainTrustList * */

		/**
		 * domains must be non-null: decode_out fills it in place and never creates it.
		 */
		public NetrDsEnumerateDomainTrusts( String server_name, int flags, NetrTrustedDomainArray domains ) {
			this.server_name = server_name;
			this.flags = flags;
			this.domains = domains;
		}

		public void encode_in( NdrBuffer _dst) throws NdrException {
			_dst.enc_ndr_referent( server_name, 1 );
			if( server_name != null ) {
				_dst.enc_ndr_string( server_name );
			}
			// flags: the DS_DOMAIN_* bits, sent as is.
			_dst.enc_ndr_long( flags );
		}
		public void decode_out( NdrBuffer _src ) throws NdrException {
			// The reply starts directly with the trust list structure, followed by the status.
			domains.decode( _src );
			retval = _src.dec_ndr_long();
		}
	}

}
