/*
 * Keeps a per-account list of favorite products and stores it with Java serialization in a file
 * under the app's files directory. The file is named from the SDK's client code and username. One
 * cached instance is reused while that name stays the same and is rebuilt from disk when it
 * changes. Every successful add or remove rewrites the whole list to the file.
 */
package com.drarivio.android.ui.entities;

import android.content.Context;
import android.util.Log;

import com.drarivio.sdk.entities.Product;
import com.drarivio.sdk.services.Drarivio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FavoriteProducts {
  private static final String TAG = FavoriteProducts.class.getCanonicalName();

  /**
   * Cached instance; getInstance replaces it whenever the computed file differs from the one it
   * was loaded from.
   */
  private static FavoriteProducts sInstance = null;

  private final List<Product> mProducts;
  private final File mFile;

  @SuppressWarnings("unchecked")
  private FavoriteProducts(File file) {
    mFile = file;
    Log.d(TAG, "Loading favorites: " + mFile.getAbsolutePath());
    List<Product> loadedProducts;
    // A missing file, or any failure while reading or casting, yields an empty list, so an
    // unreadable file is replaced on the next save.
    if (file.exists()) {
      try (FileInputStream fis = new FileInputStream(mFile)) {
        ObjectInputStream ois = new ObjectInputStream(fis);
        loadedProducts = (List<Product>) ois.readObject();
        ois.close();
      } catch (Exception e) {
        e.printStackTrace();
        Log.e(TAG, "Failed loading favorites: ", e);
        loadedProducts = new ArrayList<Product>();
      }
    } else {
      loadedProducts = new ArrayList<Product>();
    }
    mProducts = loadedProducts;
  }

  public static FavoriteProducts getInstance(Context context) {
    String username = Drarivio.getUsername();
    String clientCode = Drarivio.getClientCode();
    // Empty or null parts are skipped, e.g. client code "abc" and username "bob" give
    // "FavoriteProducts_abc_bob", and with neither set the name is just "FavoriteProducts".
    String base = "FavoriteProducts";
    if (clientCode != null && clientCode.length() > 0)
      base = base + "_" + clientCode;
    if (username != null && username.length() > 0)
      base = base + "_" + username;

    File file = new File(context.getFilesDir(), base);
    if (sInstance == null || !sInstance.mFile.equals(file))
      sInstance = new FavoriteProducts(file);
    return sInstance;
  }

  public Product[] getProducts() {
    // Returns a new array, so changes to it do not reach the stored list.
    return mProducts.toArray(new Product[mProducts.size()]);
  }

  public boolean contains(Product product) {
    // Matches by id only, so a different Product object with the same id counts as present.
    for (Product p : mProducts)
      if (p.getId() == product.getId())
        return true;
    return false;
  }

  public boolean remove(Product product) {
    boolean found = false;
    for (Product p : mProducts)
      if (p.getId() == product.getId()) {
        mProducts.remove(p);
        found = true;
        // Stops after the first match; going on iterating after removing inside a for-each would
        // throw ConcurrentModificationException.
        break;
      }
    if (found)
      save();

    return found;
  }

  private void save() {
    Log.d(TAG, "Saving favorites: " + mFile.getAbsolutePath());
    // Write errors are only logged, so the in-memory list can differ from the file after a failed
    // save.
    try (FileOutputStream fos = new FileOutputStream(mFile)) {
      ObjectOutputStream oos = new ObjectOutputStream(fos);
      oos.writeObject(mProducts);
      oos.close();
    } catch (Exception e) {
      e.printStackTrace();
      Log.e(TAG, "Failed saving favorites: ", e);
    }
  }

  public int size() {
    return mProducts.size();
  }

  public boolean add(Product product) {
    // No contains check is made here, so adding a product whose id is already stored keeps both
    // entries and saves.
    boolean result = mProducts.add(product);

    if (result) {
      save();
    }

    return result;
  }
}
