/*
 * Builds a lookup from a type string to each class carrying a given annotation, using the
 * ClassIndex annotation index. Each such class must declare a public static field TYPE whose
 * string form is its key.
 */
package com.lorrevel.cams.util;

import java.lang.annotation.Annotation;
import java.util.HashMap;

import org.atteo.classindex.ClassIndex;

public class ClassLookup<T>
{
  private final HashMap<String, Class<T>> m_class_lookup = new HashMap<>();

  @SuppressWarnings("unchecked")
  public ClassLookup( Class<? extends Annotation> annotation )
  {
    try
    {
      for ( Class<?> c : ClassIndex.getAnnotated( annotation ) )
      {
        // getField only finds public fields, and get(null) only works for static ones. If two
        // classes give the same TYPE, the later one in the index replaces the earlier.
        final String type              = c.getField( "TYPE" ).get( null ).toString();
        // The cast is unchecked, so a class that is not a T is only caught where it is used.
        final Class<T> annotated_class = (Class<T>) c;

        m_class_lookup.put( type, annotated_class );
      }
    }
    catch ( NoSuchFieldException | IllegalAccessException e )
    {
      throw new IllegalStateException( "Caught exception while trying to create ActionFactory.", e );
    }
  }

  public Class<T> get( final String type )
  {
    // Returns null for an unknown type; call hasImplementingClass to tell the cases apart.
    return m_class_lookup.get( type );
  }

  public boolean hasImplementingClass( final String type )
  {
    return m_class_lookup.containsKey( type );
  }
}
