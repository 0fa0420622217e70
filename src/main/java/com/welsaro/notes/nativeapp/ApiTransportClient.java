/*
 * Opens and maintains an encrypted transport session with the server, then seals each request and
 * opens each response with AES-GCM under that session's key. prepare creates a session when
 * needed: it fetches the server's RSA public key, wraps a fresh 256-bit AES key with RSA-OAEP, and
 * stores the returned session id and clock offset. It then seals the request body, or an empty
 * proof for body-less calls, into a Context. The Context supplies the headers and body for the
 * connection and later decrypts the reply. The session fields are shared and guarded by the
 * instance lock.
 */
package com.welsaro.notes.nativeapp;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiTransportClient {
    static final String TYPE="application/vnd.qynote.aes+json";
    private final SecureRandom random=new SecureRandom();
    /**
     * Session state: count is the number of requests sealed under the current key, and delta is
     * the server clock minus the local clock in milliseconds.
     */
    private byte[] key;private String id;private long delta,expires;private int count;
    static String b64(byte[]bytes){return Base64.encodeToString(bytes,Base64.NO_WRAP);}
    static byte[]bytes(String text){return Base64.decode(text,Base64.NO_WRAP);}
    static byte[]crypt(int mode,byte[]key,byte[]iv,String aad,byte[]data)throws Exception{
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,iv));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(data);
    }
    synchronized Context prepare(Api api,String path,String method,JSONObject body)throws Exception{
        // A new session is made when there is no key, the ten-minute lifetime has passed, or 256
        // requests have used this key. For example, the 257th call renews the session and resets
        // count to 0 before sealing.
        if(key==null||expires<System.currentTimeMillis()||count>=256){
            JSONObject info=(JSONObject)api.plain("/transport/key","GET",null);
            if(info.optInt("version")!=1)throw new IOException("不支持的加密协议");
            PublicKey publicKey=KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes(info.getString("publicKey"))));
            byte[]aesKey=new byte[32];random.nextBytes(aesKey);
            Cipher rsa=Cipher.getInstance("RSA/ECB/OAEPPadding");
            rsa.init(Cipher.ENCRYPT_MODE,publicKey,new OAEPParameterSpec("SHA-256","MGF1",MGF1ParameterSpec.SHA256,PSource.PSpecified.DEFAULT));
            JSONObject created=(JSONObject)api.plain("/transport/session","POST",new JSONObject().put("key",b64(rsa.doFinal(aesKey))).put("gzip",true));
            // The id must be exactly 32 URL-safe Base64 characters, because it goes into a header
            // and the AAD.
            String sessionId=created.getString("id");if(!sessionId.matches("[A-Za-z0-9_-]{32}"))throw new IOException("加密会话无效");
            // The timestamp sent later is the local time plus delta. If the server is 3000 ms
            // ahead, delta is 3000.
            key=aesKey;id=sessionId;delta=created.getLong("serverTime")-System.currentTimeMillis();expires=System.currentTimeMillis()+600000;count=0;
        }
        // Request nonces keep the top bit clear; response nonces must have it set.
        count++;byte[]nonce=new byte[12];random.nextBytes(nonce);nonce[0]&=0x7f;String nonceText=b64(nonce);String time=Long.toString(System.currentTimeMillis()+delta);
        // The AAD binds the session, method, path, nonce and timestamp, so the server can reject a
        // ciphertext that is replayed onto a different request.
        String aad="QY1\n"+id+"\n"+method+"\n"+path+"\n"+nonceText+"\n"+time;
        // Because && binds tighter than ||, GET is always body-less even when a body is passed,
        // while DELETE is body-less only when body is null.
        boolean noContent=method.equals("GET")||method.equals("DELETE")&&body==null;
        // A body-less call seals empty bytes, and a call with a null body seals the text "null".
        byte[]plain=(noContent?"":body==null?"null":body.toString()).getBytes(StandardCharsets.UTF_8);
        return new Context(key,id,nonceText,time,aad,noContent,crypt(Cipher.ENCRYPT_MODE,key,nonce,aad+"\nrequest",plain));
    }
    /**
     * Only the matching session is dropped, so a failure reported for an older session does not
     * discard a newer one. A Context already built keeps its own key and can still decrypt.
     */
    synchronized void expire(String sessionId){if(sessionId.equals(id)){key=null;id=null;}}
    static final class Context{final byte[]key;final String id,nonce,time,aad;final boolean noBody;final byte[]sealed;
        Context(byte[]key,String id,String nonce,String time,String aad,boolean noBody,byte[]sealed){this.key=key;this.id=id;this.nonce=nonce;this.time=time;this.aad=aad;this.noBody=noBody;this.sealed=sealed;}
        /**
         * A body-less request sends the sealed empty payload in a header as proof of the key,
         * because it has no body to carry it.
         */
        void headers(HttpURLConnection connection){connection.setRequestProperty("X-Qy-Session",id);connection.setRequestProperty("X-Qy-Nonce",nonce);connection.setRequestProperty("X-Qy-Time",time);if(noBody)connection.setRequestProperty("X-Qy-Proof",b64(sealed));}
        JSONObject body()throws JSONException{return noBody?null:new JSONObject().put("data",b64(sealed));}
        byte[]decrypt(byte[]message,int status)throws Exception{
            // Every parse, tag, AAD or decompression failure is turned into one IOException, so no
            // partial plaintext is returned.
            try{
                JSONObject envelope=new JSONObject(new String(message,StandardCharsets.UTF_8));
                if(envelope.optInt("v")!=1)throw new IOException();
                byte[]iv=bytes(envelope.getString("iv"));if(iv.length!=12||(iv[0]&0x80)==0)throw new IOException();
                String encoding=envelope.optString("encoding","identity");
                if(!encoding.equals("identity")&&!encoding.equals("gzip"))throw new IOException();
                // The response AAD adds the HTTP status and the encoding, so a status or gzip flag
                // changed in transit fails the tag check. For example, 200 with gzip gives aad
                // plus "\nresponse\n200\ngzip".
                byte[]plain=crypt(Cipher.DECRYPT_MODE,key,iv,aad+"\nresponse\n"+status+(encoding.equals("gzip")?"\ngzip":""),bytes(envelope.getString("data")));
                if(encoding.equals("identity"))return plain;
                try(GZIPInputStream input=new GZIPInputStream(new ByteArrayInputStream(plain));
                    ByteArrayOutputStream output=new ByteArrayOutputStream()){
                    // The size is checked before each write, so the decompressed output never
                    // exceeds 20 MiB however far the data would expand.
                    byte[]buffer=new byte[8192];int count;while((count=input.read(buffer))!=-1){if(output.size()+count>20*1024*1024)throw new IOException();output.write(buffer,0,count);}
                    return output.toByteArray();
                }
            }catch(Exception error){throw new IOException("响应加密校验失败，已停止处理，请重试");}
        }
    }
}
