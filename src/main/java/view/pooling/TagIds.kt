package view.pooling

import com.bririrel.app.R

/** The view tag keys of the pooling container, from res/values/ids.xml. */
internal object TagIds {
  val pooling_container_listener_holder_tag = R.id.pooling_container_listener_holder_tag
  val is_pooling_container_tag = R.id.is_pooling_container_tag
}
