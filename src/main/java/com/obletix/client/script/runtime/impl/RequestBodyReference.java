/*
 * Mutable holder for a request body as text, a file blob or a form, plus the text editor's height.
 */
package com.obletix.client.script.runtime.impl;

import com.obletix.client.html.form.FormTo;
import com.obletix.client.platform.blob.Blob;

public interface RequestBodyReference {
  Integer getTextBodyEditorHeight();

  void setTextBodyEditorHeight(Integer textBodyEditorHeight);

  String getTextBody();

  void setTextBody(String textBody);

  Blob getFileBody();

  void setFileBody(Blob fileBody);

  FormTo getFormBody();

  void setFormBody(FormTo formBody);
}
