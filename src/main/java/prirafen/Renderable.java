package prirafen;

/** Marks the nodes that the renderer walks to draw the scene. */
interface Renderable {
}
