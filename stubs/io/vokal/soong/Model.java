// Stand-in for io.vokal.soong.Model (the Soong ORM, not served by any registry), written for this build: the base
// class of the models Soong stores, one table per registered model class. It holds no fields, so a model's Gson
// form and Parcel are its own fields only.
package io.vokal.soong;

public abstract class Model {
}
