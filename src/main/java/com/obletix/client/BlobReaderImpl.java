/*
 * Reads an in-memory blob as text and hands the result to a callback. readAsText accepts only
 * ByteBackedBlob, picks a charset from the blob's type string via determineCharset, decodes the
 * bytes line by line, and passes the joined string or any decoding failure to the handler.
 */
package com.obletix.client;

import com.obletix.client.http.ByteBackedBlob;
import com.obletix.client.platform.blob.Blob;
import com.obletix.client.platform.blob.BlobReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.commons.io.Charsets;

public class BlobReaderImpl implements BlobReader {

  @Override
  public void readAsText(Blob blob, Handler<String> handler) {
    if (blob instanceof ByteBackedBlob) {
      ByteBackedBlob byteBackedBlob = (ByteBackedBlob) blob;
      // The charset is resolved before the try block, so an unsupported or malformed charset name
      // from Charset.forName is thrown to the caller instead of reaching handler.onError.
      Charset charset = determineCharset(blob.type());
      try (ByteArrayInputStream bais = new ByteArrayInputStream(byteBackedBlob.getData());
          InputStreamReader reader = new InputStreamReader(bais, charset);
          BufferedReader br = new BufferedReader(reader)) {
        StringBuilder sb = new StringBuilder();
        // Lines are rejoined with a single \n between them and none after the last, so \r\n
        // endings become \n and a trailing line break is dropped: bytes "a\r\nb\n" yield "a\nb".
        String line = br.readLine();
        while (line != null) {
          sb.append(line);
          line = br.readLine();
          if (line != null) {
            sb.append("\n");
          }
        }
        handler.onLoaded(sb.toString());
      } catch (Exception e) {
        handler.onError(e);
      }
    } else {
      throw new IllegalArgumentException(
          "Supplied blob isn't instance of " + ByteBackedBlob.class.getCanonicalName());
    }
  }

  private Charset determineCharset(String type) {
    if (type == null) {
      return Charsets.UTF_8;
    } else {
      // The type is lowercased and split on semicolons with any surrounding spaces, so
      // "text/plain; Charset=ISO-8859-1" gives "text/plain" and "charset=iso-8859-1", and the
      // first charset= part wins; a null type or one without charset falls back to UTF-8.
      String[] split = type.toLowerCase().split("\\s*;\\s*");
      for (String part : split) {
        if (part.startsWith("charset=")) {
          return Charset.forName(part.replace("charset=", "").trim());
        }
      }
      return Charsets.UTF_8;
    }
  }
}
