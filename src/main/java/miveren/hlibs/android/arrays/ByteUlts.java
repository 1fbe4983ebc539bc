package miveren.hlibs.android.arrays;

public class ByteUlts {
    public static int PROTOCOL_VERSION = 1;

    public static String getString(byte[] b){
        try{
            return new String(b,"UTF-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /***
     * Header: 0x79, PROTOCOL_VERSION (2 bytes, low byte first), content length (2 bytes, low byte first)
     */
    public static boolean detectProtocol(byte[] b){
        byte[] header = new byte[] { (byte) 0x79, (byte) PROTOCOL_VERSION, (byte) (PROTOCOL_VERSION >>> 8) };
        if(b == null || b.length < 5){
            return false;
        }
        if(b[0] == header[0] && b[1] == header[1] && b[2] == header[2]){
            return true;
        }
        return false;
    }

    /***
     * Header: 0x79, PROTOCOL_VERSION (2 bytes, low byte first), content length (2 bytes, low byte first)
     */
    public static int getLenght(byte[] b){
        if(b == null || b.length < 5){
            return 0;
        }
        if(b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 0 && b[4] == 0){
            return 0;
        }
        if(detectProtocol(b)){
            return (255 & b[3]) + ((255 & b[4]) << 8);
        }
        return 0;
    }

    /***
     * Header: 0x79, PROTOCOL_VERSION (2 bytes, low byte first), content length (2 bytes, low byte first)
     */
    public static byte[] getLostbyte(byte[] b){
        int length = getLenght(b);
        int lostLength = b.length - (5 + length);
        if(lostLength <= 0){
            return new byte[0];
        }
        byte[] byteLost = new byte[lostLength];
        System.arraycopy(b, 5 + length, byteLost, 0, lostLength);
        return trimEnd(byteLost);
    }

    public static byte[] trimEnd(byte[] b){
        int vi = b.length - 1;
        while (vi >= 0 && b[vi] == 0){
            vi--;
        }
        int i = vi+1;
        if(i == 0 || i == -1){
            return new byte[0];
        }
        byte[] result = new byte[i];
        System.arraycopy(b, 0, result, 0, i);
        return result;
    }

    /***
     * Header: 0x79, PROTOCOL_VERSION (2 bytes, low byte first), content length (2 bytes, low byte first)
     */
    public static byte[] unpackageByte(byte[] b){
        if(detectProtocol(b)){
            int len = getLenght(b);
            if(len < 0 || len > b.length - 5){
                return null;
            }
            byte[] result = new byte[len];
            System.arraycopy(b, 5, result, 0, len);
            return result;
        }
        return null;
    }

    /***
     * Header: 0x79, PROTOCOL_VERSION (2 bytes, low byte first), content length (2 bytes, low byte first)
     */
    public static byte[] packagesByte(byte[] b){
        int len = b.length;
        byte[] result = new byte[len + 5];
        result[0] = (byte) 0x79;
        result[1] = (byte) PROTOCOL_VERSION;
        result[2] = (byte) (PROTOCOL_VERSION >>> 8);
        result[3] = (byte) (len);
        result[4] = (byte) (len >>> 8);
        System.arraycopy(b, 0, result, 5, len);
        return result;
    }
}
