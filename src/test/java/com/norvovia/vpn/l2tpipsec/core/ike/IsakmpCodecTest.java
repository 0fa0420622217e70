/*
 * Exercises the ISAKMP codec through round trips. An SA payload from sa() is encoded and decoded
 * field by field, phase-2 transform attributes are read back, a payload of unknown type survives
 * decode and re-encode unchanged, and truncated or inconsistent bytes raise ProtocolException. One
 * test also pins tunnelMtu results for ESP with AES-CBC-256 and HMAC-SHA2-256-128. sa() builds a
 * new fixture on each call, so bytes mutated in one test never reach another.
 */
package com.norvovia.vpn.l2tpipsec.core.ike;

import static org.junit.Assert.*;

import com.norvovia.vpn.l2tpipsec.core.crypto.EspEncryption;
import com.norvovia.vpn.l2tpipsec.core.crypto.EspIntegrity;
import com.norvovia.vpn.l2tpipsec.core.tunnel.Mtu;
import com.norvovia.vpn.l2tpipsec.core.util.ProtocolException;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class IsakmpCodecTest {
    static final byte[] SPI = {1, 2, 3, 4};

    /**
     * One proposal, number 1, for ISAKMP with SPI and one transform whose attributes are type 1 =
     * 7 and a life duration of 86400; both trailing arguments are 1, matching the DOI and
     * situation asserted below.
     */
    static SaPayload sa() {
        TransformPayload transform = new TransformPayload(1, TransformId.KEY_IKE,
            List.of(new SaAttribute(1, 7), new SaAttribute(Phase2Attribute.SA_LIFE_DURATION, 86_400)));
        return new SaPayload(List.of(new ProposalPayload(1, ProtocolId.ISAKMP, SPI, List.of(transform))), 1, 1);
    }

    /**
     * In the expected bytes, 0x80 0x01 is type 1 with the AF bit and 0x00 0x07 its value; then
     * come type 0x0002, length 0x0004 and 0x00015180, which is 86400.
     */
    @Test public void saRoundTripKeepsEveryField() throws Exception {
        // TV sets the AF bit and carries two bytes; a 4-byte life duration is TLV.
        assertArrayEquals(new byte[]{(byte) 0x80, 1, 0, 7, 0, 2, 0, 4, 0, 1, 0x51, (byte) 0x80},
            SaAttribute.Companion.encodeAll(sa().getProposals().get(0).getTransforms().get(0).getAttributes()));
        SaPayload back = SaPayload.Companion.decode(sa().encodeBody());
        assertEquals(1, back.getDoi());
        assertEquals(1, back.getSituation());
        ProposalPayload proposal = back.getProposals().get(0);
        assertEquals(1, proposal.getNumber());
        assertEquals(ProtocolId.ISAKMP, proposal.getProtocolId());
        assertArrayEquals(SPI, proposal.getSpi());
        TransformPayload transform = proposal.getTransforms().get(0);
        assertEquals(TransformId.KEY_IKE, transform.getTransformId());
        SaAttribute tv = transform.getAttributes().get(0), life = transform.getAttributes().get(1);
        assertTrue(tv.getBasic());
        assertEquals(Integer.valueOf(7), tv.getIntValue());
        assertFalse(life.getBasic());
        assertEquals(Phase2Attribute.SA_LIFE_DURATION, life.getType());
        assertEquals(Integer.valueOf(86_400), life.getIntValue());
    }

    @Test public void phase2AttributesReadBack() throws Exception {
        TransformPayload esp = new TransformPayload(1, EspEncryption.ESP_AES_CBC_256.getTransformId(), List.of(
            new SaAttribute(Phase2Attribute.SA_LIFE_TYPE, Phase2Attribute.LIFE_TYPE_SECONDS),
            new SaAttribute(Phase2Attribute.SA_LIFE_DURATION, 3600),
            new SaAttribute(Phase2Attribute.ENCAPSULATION_MODE, 4),
            new SaAttribute(Phase2Attribute.AUTHENTICATION_ALGORITHM, EspIntegrity.HMAC_SHA2_256_128.getAuthAlgorithm()),
            new SaAttribute(Phase2Attribute.KEY_LENGTH, 256)));
        TransformPayload back = TransformPayload.Companion.decode(esp.encodeBody());
        // LIFE_TYPE_SECONDS reads back as 1, and the authentication algorithm of HMAC-SHA2-256-128
        // reads back as 5 below.
        assertEquals(Integer.valueOf(1), back.intAttribute(Phase2Attribute.SA_LIFE_TYPE));
        assertEquals(Integer.valueOf(3600), back.intAttribute(Phase2Attribute.SA_LIFE_DURATION));
        assertEquals(Integer.valueOf(4), back.intAttribute(Phase2Attribute.ENCAPSULATION_MODE));
        assertEquals(Integer.valueOf(5), back.intAttribute(Phase2Attribute.AUTHENTICATION_ALGORITHM));
        assertEquals(Integer.valueOf(256), back.intAttribute(Phase2Attribute.KEY_LENGTH));
        // An attribute that was never encoded gives null, not 0.
        assertNull(back.intAttribute(Phase2Attribute.GROUP_DESCRIPTION));
    }

    @Test public void unknownPayloadKeptAsBytes() throws Exception {
        byte[] natD = {9, 8, 7, 6, 5};
        byte[] chain = IsakmpCodec.INSTANCE.encodeChain(List.of(new VendorIdPayload(new byte[]{1, 2}), new UnknownPayload(130, natD)));
        assertEquals(130, chain[0] & 0xff); // the first header names the next payload's type
        // 13 is ISAKMP's Vendor ID payload type; it is passed in for the first payload because no
        // preceding header names it.
        List<IsakmpCodec.Slice> slices = IsakmpCodec.INSTANCE.decodeChain(chain, 0, 13);
        assertEquals(2, slices.size());
        assertEquals(130, slices.get(1).getType());
        assertArrayEquals(natD, slices.get(1).getBody());
        // Re-encoding from the decoded slices must reproduce the exact bytes, so decoding loses
        // nothing of either payload.
        byte[] again = IsakmpCodec.INSTANCE.encodeChain(List.of(new VendorIdPayload(slices.get(0).getBody()),
            new UnknownPayload(slices.get(1).getType(), slices.get(1).getBody())));
        assertArrayEquals(chain, again);
    }

    @Test public void malformedInputRefused() throws Exception {
        byte[] chain = IsakmpCodec.INSTANCE.encodeChain(List.of(new VendorIdPayload(new byte[]{1, 2, 3})));
        // Cutting the last byte leaves less data than the payload header's length field declares.
        assertThrows(ProtocolException.class, () -> IsakmpCodec.INSTANCE.decodeChain(Arrays.copyOf(chain, chain.length - 1), 0, 13));
        // A lone 4-byte header that declares length 3, shorter than the header itself.
        assertThrows(ProtocolException.class, () -> IsakmpCodec.INSTANCE.decodeChain(new byte[]{0, 0, 0, 3}, 0, 13));
        byte[] proposal = sa().getProposals().get(0).encodeBody();
        proposal[3] = 2; // announces two transforms, carries one
        assertThrows(ProtocolException.class, () -> ProposalPayload.Companion.decode(proposal));
        byte[] body = sa().encodeBody();
        // Two bytes short, which cuts into the trailing life-duration value and leaves the
        // declared lengths longer than the data.
        assertThrows(ProtocolException.class, () -> SaPayload.Companion.decode(Arrays.copyOf(body, body.length - 2)));
    }

    @Test public void tunnelMtuFitsEspOverUdp() {
        // 1500 less 1402 means this cipher and integrity pair costs 98 bytes of overhead when no
        // other limit is smaller.
        assertEquals(1402, Mtu.INSTANCE.tunnelMtu(1500, EspEncryption.ESP_AES_CBC_256, EspIntegrity.HMAC_SHA2_256_128, 1500));
        // A last argument below the computed value caps the result.
        assertEquals(1300, Mtu.INSTANCE.tunnelMtu(1500, EspEncryption.ESP_AES_CBC_256, EspIntegrity.HMAC_SHA2_256_128, 1300));
        // A 600-byte link yields MINIMUM_MTU rather than 600 less the overhead.
        assertEquals(Mtu.MINIMUM_MTU, Mtu.INSTANCE.tunnelMtu(600, EspEncryption.ESP_AES_CBC_256, EspIntegrity.HMAC_SHA2_256_128, 1500));
    }
}
