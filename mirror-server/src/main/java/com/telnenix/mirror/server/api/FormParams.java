/*
 * Collects form name/value pairs in insertion order, duplicates kept, as an Iterable that
 * MirrorApi passes straight to a fluent Request.bodyForm; addOpt adds a pair only when the
 * Optional holds a value.
 */
package com.telnenix.mirror.server.api;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FormParams implements Iterable<NameValuePair> {

  private final List<NameValuePair> params = new ArrayList<>();

  public void add(String name, String value) {
    params.add(new BasicNameValuePair(name, value));
  }

  public void addOpt(String name, Optional<String> value) {
    if (value.isPresent()) {
      add(name, value.get());
    }
  }

  @Override
  public Iterator<NameValuePair> iterator() {
    return params.iterator();
  }
}
