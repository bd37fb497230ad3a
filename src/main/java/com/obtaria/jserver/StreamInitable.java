package com.obtaria.jserver;

import java.io.IOException;
import java.io.InputStream;

/**
*  Implemented by objects that can initialize themselves from an input stream.
**/

public interface StreamInitable {
  void initializeFromStream(InputStream is) throws IOException;
}
