package com.welrania.smsgateway.legacy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

final class LocalCertificate {
    static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    static byte[] der(int tag, byte[] value) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (value.length < 128) out.write(value.length);
        else {
            int length = value.length;
            int octets = 0;
            while (length > 0) { octets++; length >>>= 8; }
            out.write(0x80 | octets);
            for (int i = octets - 1; i >= 0; i--) out.write((value.length >>> (i * 8)) & 0xff);
        }
        out.write(value);
        return out.toByteArray();
    }

    static byte[] seq(byte[]... parts) throws Exception {
        return der(0x30, concat(parts));
    }

    static X509Certificate create(KeyPair pair) throws Exception {
        byte[] algorithm = seq(der(0x06, new byte[]{}), der(0x05, new byte[0]));
        byte[] commonName = der(0x06, new byte[]{});
        byte[] name = seq(der(0x31, seq(commonName, der(0x0c, "".getBytes(Protocol.UTF8)))));
        byte[] validity = seq(der(0x18, "".getBytes(Protocol.UTF8)), der(0x18, "".getBytes(Protocol.UTF8)));
        byte[] san = seq(der(0x06, new byte[]{}), der(0x01, new byte[]{}), der(0x04, seq()));
        byte[] extensions = der(0xa3, seq(san));
        byte[] serial = new BigInteger(1, Entropy.bytes(16)).add(BigInteger.ONE).toByteArray();
        byte[] certificate = seq(der(0xa0, der(0x02, new byte[]{})), der(0x02, serial), algorithm, name, validity, name, pair.getPublic().getEncoded(), extensions);
        Signature signer = Signature.getInstance("");
        signer.initSign(pair.getPrivate(), new Entropy());
        signer.update(certificate);
        byte[] result = seq(certificate, algorithm, der(0x03, concat(new byte[]{0}, signer.sign())));
        X509Certificate value = (X509Certificate) CertificateFactory.getInstance("").generateCertificate(new ByteArrayInputStream(result));
        value.verify(pair.getPublic());
        return value;
    }
}
