/*
 * Static helpers that pull typed values out of ASN.1 sequences with Bouncy Castle, build message
 * strings and builders, and create object identifiers. None holds state; the methods that take a
 * StringBuilder extend the one passed in, while the rest build fresh strings or builders.
 */
package garbenex;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.Arrays;

public abstract class Asn1Helpers
{
    /**
     * Arrays.clone returns a separate copy, so the caller may change it without touching the octet
     * string; getOctets2 below makes no copy of its own.
     */
    public static byte[] cloneOctets(ASN1Sequence seq, int index)
    {
        return
            Arrays.clone(
                ASN1OctetString.getInstance(seq.getObjectAt(index)).getOctets());
    }

    public static String appendExceptionMessage(Exception e, StringBuilder msg)
    {
        // The builder passed in keeps the appended text, and a null message is appended as the
        // word null.
        return msg.append(e.getMessage()).toString();
    }

    public static String concat(String s1, String s2)
    {
        // new StringBuilder(s1) throws NullPointerException for a null s1, unlike concatStrings,
        // where + turns null into "null".
        return new StringBuilder(s1).append(s2).toString();
    }

    public static byte[] getOctets2(ASN1Sequence seq, int index)
    {
        return ASN1OctetString.getInstance(seq.getObjectAt(index)).getOctets();
    }

    /**
     * Only depth is scaled: depth 2, width 10, x 3, y 4 gives 20 + 3 + 4 = 27, and large products
     * wrap silently in int arithmetic.
     */
    public static int computeIndex(int depth, int width, int x, int y)
    {
        return depth * width + x + y;
    }

    public static int getIntValue(ASN1Sequence seq, int index)
    {
        // intValueExact throws ArithmeticException when the encoded integer does not fit in an
        // int, rather than truncating it.
        return ASN1Integer.getInstance(seq.getObjectAt(index)).intValueExact();
    }

    public static String prefixWithInt(int x, String s)
    {
        // The number comes last: (5, "n=") yields "n=5".
        return new StringBuilder(s).append(x).toString();
    }

    public static String appendIoMessage(IOException e, StringBuilder msg)
    {
        return msg.append(e.getMessage()).toString();
    }

    public static String appendExceptionString(Exception e, StringBuilder msg)
    {
        return msg.append(e.toString()).toString();
    }

    public static String appendIllegalArgMessage(IllegalArgumentException e, StringBuilder msg)
    {
        return msg.append(e.getMessage()).toString();
    }

    public static String appendClassName(Object o, String s)
    {
        Class c = o.getClass();
        // getName gives the fully qualified name, e.g. "type: " with a String yields "type:
        // java.lang.String"; o must not be null.
        return s.concat(c.getName());
    }

    public static String joinWithInt(String s1, int x, String s2)
    {
        return new StringBuilder(s1).append(x).append(s2).toString();
    }

    public static String concatIoException(String s, IOException e)
    {
        return new StringBuilder(s).append(e).toString();
    }

    public static String concatException(String s, Exception e)
    {
        return new StringBuilder(s).append(e).toString();
    }

    public static String concatStrings(String s1, String s2)
    {
        return s1 + s2;
    }

    public static String concatThree(String s1, String s2, String s3)
    {
        return new StringBuilder(s1).append(s2).append(s3).toString();
    }

    public static String concatOid(String s1, ASN1ObjectIdentifier oid, String s2)
    {
        return new StringBuilder(s1).append(oid).append(s2).toString();
    }

    public static String appendIntAndString(StringBuilder sb, int x, String s)
    {
        // sb itself is extended, so repeated calls on one builder accumulate text.
        sb.append(x);
        sb.append(s);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String s1, String s2)
    {
        sb.append(s1);
        sb.append(s2);
        return sb.toString();
    }

    public static String appendSecurityMessage(GeneralSecurityException e, StringBuilder msg)
    {
        return msg.append(e.getMessage()).toString();
    }

    public static String appendSequenceSize(ASN1Sequence seq, StringBuilder msg)
    {
        return msg.append(seq.size()).toString();
    }

    public static String appendTagNumber(ASN1TaggedObject t_Obj, StringBuilder msg)
    {
        return msg.append(t_Obj.getTagNo()).toString();
    }

    public static StringBuilder newBuilder(String s)
    {
        // These return the builder rather than a string, so callers can keep appending.
        return new StringBuilder()
            .append(s);
    }

    public static StringBuilder newBuilderWithInt(String s1, int x, String s2)
    {
        return new StringBuilder(s1)
            .append(x)
            .append(s2);
    }

    public static StringBuilder newBuilderPair(String s1, String s2)
    {
        return new StringBuilder()
            .append(s1)
            .append(s2);
    }

    public static StringBuilder newBuilderTriple(String s1, String s2, String s3)
    {
        return new StringBuilder(s1)
            .append(s2)
            .append(s3);
    }

    public static ASN1EncodableVector addSequenceAndReset(ASN1EncodableVector v0, ASN1EncodableVector v)
    {
        // v0 becomes one nested sequence inside v and is not cleared here; the returned empty
        // vector lets the caller start the next group.
        v.add(new DERSequence(v0));
        return new ASN1EncodableVector();
    }

    public static ASN1ObjectIdentifier oidOf(String s)
    {
        // intern returns Bouncy Castle's shared instance for an equal identifier, so repeated
        // lookups reuse one object.
        return new ASN1ObjectIdentifier(s)
            .intern();
    }

    public static ASN1ObjectIdentifier oidWithPrefix(String s, ASN1ObjectIdentifier oid)
    {
        // s is added as a branch below oid, e.g. branch "1" under 1.2.3 gives 1.2.3.1.
        return oid.branch(s)
            .intern();
    }

    public static ASN1ObjectIdentifier buildOid(ASN1ObjectIdentifier _this, ASN1ObjectIdentifier sp, String from)
    {
        // _this is ignored, and unlike the two methods above, the result is not interned.
        return sp.branch(from);
    }
}
