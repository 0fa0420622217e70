/*
 * Builds and checks a ZIP archive that holds a notes manifest plus every attachment those notes
 * link to. write first fetches each note's attachment list from the api. It then downloads each
 * attachment to a temporary file, records its size and SHA-256 as entry resources/N, and appends
 * backup.json last. validate reopens such an archive and returns the manifest only after every
 * entry checks out against it. checkReferences is shared by both to require that each attachment
 * link in a note body is covered; rewrite swaps old attachment ids for new ones, and extract
 * copies one resource out and verifies it.
 */
package com.welsaro.notes.nativeapp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class FullBackup {
  /**
   * A 1 GiB (1024^3 bytes) cap used for the summed attachment sizes, the finished archive and the
   * archive that validate accepts.
   */
  static final long LIMIT = 1024L * 1024L * 1024L;
  /**
   * Largest backup.json allowed, 10 MiB; write refuses to emit more and validate reads no more
   * than this.
   */
  static final int MANIFEST_LIMIT = 10 * 1024 * 1024;
  // Attachment links inside note bodies; group 1 is the attachment id.
  private static final Pattern REF = Pattern.compile("/api/(?:media/(?:attachments/)?|attachments/)([a-fA-F0-9-]{36})");

  /**
   * Streams the file in 64 KiB chunks so large attachments are hashed without being held in
   * memory, and returns lowercase hex.
   */
  static String digest(File file) throws Exception {
    MessageDigest hash=MessageDigest.getInstance("SHA-256"); try(InputStream in=new FileInputStream(file)){byte[] buffer=new byte[65536];int count;
      while((count=in.read(buffer))!=-1)hash.update(buffer,0,count);}return hex(hash.digest());
  }
  /**
   * Masking with 255 keeps negative bytes from sign-extending, so -1 prints as ff.
   */
  private static String hex(byte[] bytes){StringBuilder out=new StringBuilder();for(byte item:bytes){out.append(String.format(Locale.ROOT,"%02x",item&255));}return out.toString();}

  /**
   * If any exception is thrown, target is deleted before rethrowing, so a partial archive is not
   * left at that path.
   */
  static void write(Api api, JSONArray notes, JSONArray notebooks, File target, File temporary) throws Exception {
    // The note limit is checked on the exported backup's notes array, while notebooks are counted
    // from the raw input.
    JSONObject backup=NoteExport.backup(notes,notebooks); if(backup.getJSONArray("notes").length()>1000||notebooks.length()>1000)throw new IOException("完整备份最多1000篇笔记和1000个笔记本");
    // directory keeps each note's own attachment list; byAttachment indexes every listed
    // attachment by id across all notes, so a link to another note's attachment can still be
    // resolved.
    JSONArray resources=new JSONArray(); Map<String,JSONArray>directory=new HashMap<>(); Map<String,JSONObject>byAttachment=new HashMap<>();
    // All listings are fetched before the zip is opened, so byAttachment is complete when note
    // bodies are scanned.
    for(int index=0;index<backup.getJSONArray("notes").length();index++){String noteId=backup.getJSONArray("notes").getJSONObject(index).getString("id");
      JSONArray linked=(JSONArray)api.request("/notes/"+noteId+"/attachments","GET",null);directory.put(noteId,linked);for(int item=0;item<linked.length();item++)byAttachment.put(linked.getJSONObject(item).getString("id"),linked.getJSONObject(item));}
    try(ZipOutputStream zip=new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)))){long totalBytes=0;
      for(int index=0;index<backup.getJSONArray("notes").length();index++){JSONObject note=backup.getJSONArray("notes").getJSONObject(index);String noteId=note.getString("id");
        // The list is copied by reparsing so attachments appended below do not change the array
        // stored in directory.
        JSONArray linked=new JSONArray(directory.get(noteId).toString());Set<String>allowed=new HashSet<>();for(int item=0;item<linked.length();item++)allowed.add(linked.getJSONObject(item).getString("id"));
        // Escaped slashes are undone first so JSON-encoded links match REF. allowed.add returning
        // true means the id is new for this note, so each extra attachment is appended once; an id
        // found in no listing aborts the backup.
        for(String field:new String[]{"html","markdown","delta"}){Matcher match=REF.matcher(note.optString(field).replace("\\/","/"));while(match.find())if(allowed.add(match.group(1))){JSONObject extra=byAttachment.get(match.group(1));if(extra==null)throw new IOException("笔记引用了备份范围之外或缺失的附件");linked.put(extra);}}
        // Ids must have the same 36-character hex-and-dash form REF captures before they go into a
        // download path.
        for(int item=0;item<linked.length();item++){JSONObject attachment=linked.getJSONObject(item);String attachmentId=attachment.getString("id");if(!attachmentId.matches("[a-fA-F0-9-]{36}"))throw new IOException("附件编号无效");allowed.add(attachmentId);
          // totalBytes grows inside the condition, so the running total includes this attachment;
          // with 900 MiB already counted, a 150 MiB file makes 1050 MiB and fails.
          // resources.length()>=5000 rejects the 5001st attachment.
          long size=attachment.getLong("size");if(size<=0||size>=NativeFiles.LIMIT||resources.length()>=5000||(totalBytes+=size)>LIMIT)throw new IOException("完整备份最多1GB、5000个附件，单附件小于200MB");
          // Downloading to a temp file lets the length be compared with the listed size and the
          // hash be taken before anything enters the zip. Entries are named by index, resources/0,
          // resources/1 and so on, the form validate accepts; finally removes the temp file either
          // way.
          File temp=File.createTempFile("backup-resource-",".tmp",temporary);try{api.download("/attachments/"+attachmentId,temp,null);if(temp.length()!=size)throw new IOException("附件大小发生变化，请重新备份");String entry="resources/"+resources.length();resources.put(new JSONObject().put("id",attachmentId).put("noteId",noteId).put("entry",entry).put("filename",attachment.getString("filename")).put("contentType",attachment.optString("contentType","application/octet-stream")).put("size",size).put("sha256",digest(temp)));zip.putNextEntry(new ZipEntry(entry));try(InputStream in=new FileInputStream(temp)){NativeFiles.copy(in,zip,NativeFiles.LIMIT-1);}zip.closeEntry();}finally{temp.delete();}}
        // The note must be unchanged on the server while its attachments were being copied.
        checkReferences(note,allowed); JSONObject current=(JSONObject)api.request("/notes/"+noteId,"GET",null);if(current.optLong("version")!=note.optLong("version"))throw new IOException("备份期间笔记发生修改，请重新导出");
      }
      // The manifest is written last so the resources array is complete, and the 10 MiB check
      // counts UTF-8 bytes, not characters.
      backup.put("archiveFormat","welsaro-full").put("archiveVersion",1).put("resources",resources);byte[] manifest=backup.toString().getBytes(StandardCharsets.UTF_8);if(manifest.length>MANIFEST_LIMIT)throw new IOException("备份正文清单超过10MB，请分批导出");zip.putNextEntry(new ZipEntry("backup.json"));zip.write(manifest);zip.closeEntry();
    }catch(Exception error){target.delete();throw error;}if(target.length()>LIMIT){target.delete();throw new IOException("压缩包超过1GB，请分批备份");}
  }

  /**
   * Checks entry names, then the manifest, then each resource's declared size and hash, and
   * returns the parsed manifest.
   */
  static JSONObject validate(File file) throws Exception {
    // Only backup.json and resources/ plus one to five digits are allowed; a non-null put means a
    // duplicate name, and more than 5001 entries exceeds 5000 resources plus the manifest.
    if(file.length()<=0||file.length()>LIMIT)throw new IOException("完整备份ZIP须小于1GB"); try(ZipFile zip=new ZipFile(file)){Map<String,ZipEntry>entries=new HashMap<>();for(Enumeration<? extends ZipEntry>item=zip.entries();item.hasMoreElements();){ZipEntry entry=item.nextElement();String name=entry.getName();if(entry.isDirectory()||(!name.equals("backup.json")&&!name.matches("resources/[0-9]{1,5}"))||entries.put(name,entry)!=null||entries.size()>5001)throw new IOException("备份包含重复或不安全的路径");}
      // The decoder reports malformed UTF-8 instead of substituting characters. Entry count must
      // equal resources plus one, so no unlisted entry can sit in the zip; references starts with
      // an empty set per note id.
      ZipEntry manifestEntry=entries.get("backup.json");if(manifestEntry==null)throw new IOException("不是青叶完整备份，请使用ZIP资源导入入口");String manifestText;try(InputStream in=zip.getInputStream(manifestEntry);ByteArrayOutputStream output=new ByteArrayOutputStream()){NativeFiles.copy(in,output,MANIFEST_LIMIT);manifestText=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(output.toByteArray())).toString();}JSONObject backup=BackupPlan.validate(manifestText);if(!backup.optString("archiveFormat").equals("welsaro-full")||backup.optInt("archiveVersion")!=1)throw new IOException("完整备份版本不支持");JSONArray resources=backup.getJSONArray("resources"),notes=backup.getJSONArray("notes");if(resources.length()>5000||entries.size()!=resources.length()+1)throw new IOException("备份资源清单不一致");Map<String,Set<String>>references=new HashMap<>();for(int item=0;item<notes.length();item++){references.put(notes.getJSONObject(item).getString("id"),new HashSet<>());}
      // Each resource must name a known note, be unique for that note, use a distinct existing
      // entry, carry a filename NativeFiles.filename leaves unchanged, and keep the total within
      // LIMIT. Reading stops once count passes the declared size, then length and digest must both
      // match.
      Set<String>keys=new HashSet<>();long totalBytes=0;for(int item=0;item<resources.length();item++){JSONObject resource=resources.getJSONObject(item);String entryName=resource.getString("entry"),attachmentId=resource.getString("id"),noteId=resource.getString("noteId"),filename=resource.getString("filename");long size=resource.getLong("size");if(!attachmentId.matches("[a-fA-F0-9-]{36}")||!references.containsKey(noteId)||!references.get(noteId).add(attachmentId)||!keys.add(entryName)||!entries.containsKey(entryName)||!entryName.matches("resources/[0-9]{1,5}")||!filename.equals(NativeFiles.filename(filename))||filename.length()>180||size<=0||size>=NativeFiles.LIMIT||(totalBytes+=size)>LIMIT||!resource.getString("sha256").matches("[a-f0-9]{64}"))throw new IOException("备份附件信息无效");MessageDigest hash=MessageDigest.getInstance("SHA-256");long count=0;try(InputStream in=zip.getInputStream(entries.get(entryName))){byte[] buffer=new byte[65536];int value;while((value=in.read(buffer))!=-1){count+=value;if(count>size)throw new IOException("备份附件超过声明大小");hash.update(buffer,0,value);}}if(count!=size||!hex(hash.digest()).equals(resource.getString("sha256")))throw new IOException("备份附件校验失败，未创建任何笔记");}
      // A note body may only link to attachments listed under that same note.
      for(int index=0;index<notes.length();index++)checkReferences(notes.getJSONObject(index),references.get(notes.getJSONObject(index).getString("id")));return backup;}
  }

  /**
   * Throws on the first link whose id is not in allowed; the set is only read here.
   */
  static void checkReferences(JSONObject note, Set<String>allowed) throws Exception {for(String field:new String[]{"html","markdown","delta"}){Matcher match=REF.matcher(note.optString(field).replace("\\/","/"));while(match.find())if(!allowed.contains(match.group(1)))throw new IOException("笔记引用了缺失附件，无法生成完整备份");}}

  static JSONObject rewrite(JSONObject note, JSONObject oldToNew) throws Exception {
    // Works on a copy and replaces only the trailing 36-character id, keeping the path prefix, so
    // /api/attachments/<old> becomes /api/attachments/<new>; a missing mapping gives an empty
    // string and stops with an exception. quoteReplacement keeps $ or backslashes from being read
    // as group references.
    JSONObject result=new JSONObject(note.toString());for(String field:new String[]{"html","markdown","delta"}){String text=field.equals("delta")?result.optString(field).replace("\\/","/"):result.optString(field);Matcher match=REF.matcher(text);StringBuffer output=new StringBuffer();while(match.find()){String newId=oldToNew.optString(match.group(1));if(newId.isEmpty())throw new IOException("附件尚未恢复，已暂停笔记提交");match.appendReplacement(output,Matcher.quoteReplacement(match.group().substring(0,match.group().length()-36)+newId));}match.appendTail(output);result.put(field,output.toString());}return result;
  }

  static void extract(File file, JSONObject resource, File target) throws Exception {
    // Copies at most the declared size from the named entry, then throws unless the written file's
    // length and SHA-256 both match the manifest.
    try(ZipFile zip=new ZipFile(file); InputStream in=zip.getInputStream(zip.getEntry(resource.getString("entry"))); OutputStream out=new FileOutputStream(target)){NativeFiles.copy(in,out,resource.getLong("size"));}if(target.length()!=resource.getLong("size")||!digest(target).equals(resource.getString("sha256")))throw new IOException("恢复时附件校验失败");
  }
}
