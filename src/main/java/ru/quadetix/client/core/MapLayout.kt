package ru.quadetix.client.core

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Интерактивная раскладка узлов карты. Позиции узлов хранятся **между обновлениями
 * снимка**: существующий узел не скачет от каждого опроса и перетаскивание не сбрасывается.
 *
 *  - новый роутер встаёт на круг [ROUTER_ORBIT], новый клиент — на дугу [CLIENT_ORBIT]
 *    в самом широком свободном секторе между роутерами;
 *  - новая ли это топология — определяет ключ из идентификаторов узлов и связей:
 *    данные узлов (ping/трафик) перезапуск раскладки не вызывают;
 *  - после смены топологии крутится силовая модель [step]: притяжение к орбите,
 *    притяжение по рёбрам, отталкивание близких пар, ограничение шага температурой и рамкой.
 *
 * Потокобезопасности нет.
 */
class MapLayout {

    var nodes: List<MapNode> = listOf(vpsNode())
        private set

    // Тела живут между опросами; удаляем только ушедшие из снимка.
    private val bodies = LinkedHashMap<String, Body>()
    private var edges: List<Pair<String, String>> = emptyList()
    private var topologyKey: String? = null

    /**
     * Влить новый снимок. Новые узлы встают на свои орбиты, ушедшие удаляются,
     * существующие сохраняют позицию. Если топология изменилась с прошлого раза,
     * раскладка сразу досчитывается [step]. Возвращает актуальный список узлов.
     */
    fun build(snapshot: NetworkSnapshot?, selfWgIp: String?, anchors: List<Pair<String, String>> = emptyList()): List<MapNode> {
        val routers = snapshot?.routers.orEmpty().sortedBy { it.num }
        val clients = clients(snapshot, selfWgIp)

        val ids = routers.map { MapIds.router(it.num) } + clients.map { it.first.id }
        val liveIds = ids.toSet()

        // Anchors join the router links. Edges with an end missing from the snapshot are dropped,
        // and so are self-loops.
        val topoEdges = snapshot?.links.orEmpty()
            .map { MapIds.router(it.from) to MapIds.router(it.to) }
            .plus(anchors)
            .filter { (a, b) -> a in liveIds && b in liveIds && a != b }

        // The key depends only on node ids and edges, not on ping or traffic. Each edge is written
        // with its ends in sorted order and the list is sorted, so a→b and b→a or a reordered link
        // list give the same key.
        val topoKey = "${ids.joinToString(",")}::${
            topoEdges.map { (a, b) -> if (a < b) "$a-$b" else "$b-$a" }.sorted().joinToString(",")
        }"

        routers.forEachIndexed { i, r ->
            val id = MapIds.router(r.num)
            // Existing routers keep their position. A new one takes the slot for its index in the
            // full sorted list.
            if (id in bodies) return@forEachIndexed
            bodies[id] = onCircle(id, orbit = ROUTER_ORBIT, startDeg = -90.0, i = i, n = routers.size)
        }

        // Клиенты встают веером в центр самого широкого свободного сектора между роутерами
        // (без роутеров — снизу, под углом 90°).
        val fanDir = largestGapCenterDeg(routers.mapNotNull { bodies[MapIds.router(it.num)] }) ?: 90.0

        clients.forEachIndexed { i, c ->
            val id = c.first.id
            if (id in bodies) return@forEachIndexed
            bodies[id] = onArc(id, orbit = CLIENT_ORBIT, centerDeg = fanDir, i = i, n = clients.size, stepDeg = 25.0)
        }

        // Removing from the keys view drops the bodies of nodes that left the snapshot. This
        // happens after placement, so the fan direction still counted them.
        bodies.keys.retainAll(liveIds)
        edges = topoEdges

        nodes = buildList(1 + routers.size + clients.size) {
            add(vpsNode())
            routers.forEach { r ->
                val b = bodies.getValue(MapIds.router(r.num))
                add(MapNode(b.id, MapNode.Kind.ROUTER, b.x, b.y, r.label, r))
            }
            clients.forEach { (c, isSelf) ->
                val b = bodies.getValue(c.id)
                add(MapNode(b.id, MapNode.Kind.CLIENT, b.x, b.y, if (isSelf) SELF_LABEL else c.name, client = c, isSelf = isSelf))
            }
        }

        // A full layout run happens only on a topology change. Otherwise positions stay where they
        // were last moved.
        if (topoKey != topologyKey) {
            topologyKey = topoKey
            step(ITERATIONS, TEMP0)
        }
        return nodes
    }

    // ── Силовая модель ──────────────────────────────────────────

    /**
     * Прогон [iterations] итераций; возвращает максимальное смещение узла за последнюю
     * итерацию (в нормированных координатах), по нему можно решать об остановке.
     *
     *  - притяжение к своей орбите вокруг центра ([K_ORBIT]);
     *  - притяжение по рёбрам к длине [RADIO_TARGET] ([K_RADIO]);
     *  - отталкивание пар ближе [MIN_DIST] ([K_REPEL]);
     *  - [pinned] не двигается — его двигает пользователь.
     *
     * Шаг узла ограничен температурой, которая при числе итераций больше 50 линейно
     * убывает от [temp0] к нулю; координаты ограничены рамкой [BOX].
     */
    fun step(iterations: Int, temp0: Double, pinned: String? = null): Double {
        val list = bodies.values.toList()
        val n = list.size
        if (n == 0) return 0.0

        val idx = HashMap<String, Int>(n * 2).also { m -> list.forEachIndexed { i, b -> m[b.id] = i } }
        val fx = DoubleArray(n)
        val fy = DoubleArray(n)
        var temp = temp0
        // Cooling applies only to runs longer than 50 iterations. Shorter runs keep the full temp0
        // cap on every iteration. With 200 iterations and 0.22, the cap drops by 0.0011 per
        // iteration and is about 0.0011 on the last one.
        val cool = if (iterations > 50) temp0 / iterations else 0.0
        var maxShift = 0.0

        repeat(iterations) {
            fx.fill(0.0); fy.fill(0.0)

            // Радиальная пружина к орбите
            for (i in 0 until n) {
                val b = list[i]
                // The floor keeps a node at the centre from causing a division by zero.
                val dist = max(hypot(b.x, b.y), 0.1)
                val sp = (dist - b.orbit) * K_ORBIT
                fx[i] -= (b.x / dist) * sp; fy[i] -= (b.y / dist) * sp
            }
            // Рёбра тянут к целевой длине
            for ((from, to) in edges) {
                val i = idx[from] ?: continue
                val j = idx[to] ?: continue
                val dx = list[i].x - list[j].x; val dy = list[i].y - list[j].y
                val dist = max(hypot(dx, dy), 0.1)
                val sp = (dist - RADIO_TARGET) * K_RADIO
                val ax = (dx / dist) * sp; val ay = (dy / dist) * sp
                fx[i] -= ax; fy[i] -= ay; fx[j] += ax; fy[j] += ay
            }
            // Отталкивание пар узлов, стоящих ближе MIN_DIST
            for (i in 0 until n) for (j in i + 1 until n) {
                var dx = list[i].x - list[j].x; var dy = list[i].y - list[j].y
                // Coincident nodes would give d = 0 and NaN after the division, so they are pushed
                // apart in a fixed small direction.
                if (dx == 0.0 && dy == 0.0) { dx = 0.001; dy = 0.0005 }
                val d = hypot(dx, dy)
                if (d >= MIN_DIST) continue
                val sp = (MIN_DIST - d) * K_REPEL
                val ax = (dx / d) * sp; val ay = (dy / d) * sp
                fx[i] += ax; fy[i] += ay; fx[j] -= ax; fy[j] -= ay
            }

            // Интеграция с шагом, ограниченным температурой
            var shift = 0.0
            for (i in 0 until n) {
                val b = list[i]
                // A pinned node is not moved, but it still pushes and pulls the others through the
                // forces above.
                if (b.id == pinned) continue                      // закреплённый узел стоит
                val len = hypot(fx[i], fy[i])
                if (len == 0.0) continue
                // The step keeps the force direction, but its length is capped at the current
                // temperature.
                val mag = min(len, temp)
                b.x = (b.x + fx[i] / len * mag).coerceIn(-BOX, BOX)
                b.y = (b.y + fy[i] / len * mag).coerceIn(-BOX, BOX)
                shift = max(shift, mag)
            }
            // Only the last iteration's shift is returned, not the maximum over the whole run.
            maxShift = shift
            temp -= cool
        }

        // MapNode coordinates are refreshed from the bodies. The VPS node has no body and stays at
        // the origin.
        sync()
        return maxShift
    }

    /** Перетаскивание: поставить узел в точку (нормированные координаты в пределах ±[BOX]). */
    fun moveTo(id: String, x: Double, y: Double) {
        val b = bodies[id] ?: return
        b.x = x.coerceIn(-BOX, BOX); b.y = y.coerceIn(-BOX, BOX)
        sync()
    }

    /** Текущая позиция узла; null для неизвестного узла. */
    fun position(id: String): Pair<Double, Double>? =
        if (id == MapIds.VPS) 0.0 to 0.0 else bodies[id]?.let { it.x to it.y }

    // ── внутреннее ──────────────────────────────────────────────

    private fun sync() {
        nodes.forEach { n ->
            val b = bodies[n.id] ?: return@forEach
            n.x = b.x; n.y = b.y
        }
    }

    private fun onCircle(id: String, orbit: Double, startDeg: Double, i: Int, n: Int): Body {
        // For n = 4 starting at -90 the angles are -90, 0, 90 and 180.
        val deg = startDeg + 360.0 * i / n.coerceAtLeast(1)
        val r = deg * PI / 180.0
        return Body(id, orbit * cos(r), orbit * sin(r), orbit)
    }

    private fun onArc(id: String, orbit: Double, centerDeg: Double, i: Int, n: Int, stepDeg: Double): Body {
        // The arc is centred on centerDeg. For n = 3 and 25° the offsets are -25, 0 and +25.
        val deg = centerDeg + (i - (n - 1) / 2.0) * stepDeg
        val r = deg * PI / 180.0
        return Body(id, orbit * cos(r), orbit * sin(r), orbit)
    }

    /**
     * Центр самого широкого углового промежутка между телами (в градусах), вне
     * зависимости от их радиуса: для поиска свободного места важны только углы.
     * null, когда тел нет.
     */
    private fun largestGapCenterDeg(bodies: Collection<Body>): Double? {
        val angles = bodies
            .map { Math.toDegrees(atan2(it.y, it.x)) }
            .sorted()
        if (angles.isEmpty()) return null
        // одно тело: свободна противоположная сторона
        if (angles.size == 1) return angles[0] + 180.0
        var bestCenter = 90.0
        var bestGap = -1.0
        for (i in angles.indices) {
            val start = angles[i]
            // The last gap wraps past 360° to the first angle. For angles -90 and 30 the gaps are
            // 120 and 240, so the center is 150.
            val end = if (i + 1 < angles.size) angles[i + 1] else angles[0] + 360.0
            val gap = end - start
            // When gaps are equal, the first one found is kept.
            if (gap <= bestGap) continue
            bestGap = gap
            bestCenter = start + gap / 2
        }
        return bestCenter
    }

    /** Клиенты снимка с признаком «своё устройство»: своё — первым, его повторы пропускаются. */
    private fun clients(snapshot: NetworkSnapshot?, selfWgIp: String?): List<Pair<ClientNode, Boolean>> {
        val out = mutableListOf<Pair<ClientNode, Boolean>>()
        var selfSeen = false
        for (c in snapshot?.clients.orEmpty()) {
            val self = selfWgIp != null && c.wgIp == selfWgIp
            if (self) {
                if (selfSeen) continue          // двойник своего устройства в снимке
                selfSeen = true
            }
            out += c to self
        }
        // Своего устройства нет в снимке — добавляем его отдельным узлом.
        if (selfWgIp != null && !selfSeen) {
            // The synthetic self node gets the WireGuard IP as its address.
            out += ClientNode(SELF_LABEL, selfWgIp, true, null) to true
        }
        // false sorts before true, so your own device comes first and the rest follow by name.
        return out.sortedWith(compareBy({ !it.second }, { it.first.name }))
    }

    /** Изменяемое тело: позиция и радиус орбиты, к которой его тянет пружина. */
    private class Body(val id: String, var x: Double, var y: Double, val orbit: Double)

    companion object {
        /** Радиусы орбит. */
        const val ROUTER_ORBIT = 1.0
        const val CLIENT_ORBIT = 1.5

        /** Граница рамки координат узлов. */
        const val BOX = 1.6

        const val CONTENT_RADIUS = 1.9

        /** Начальная температура и число итераций полного прогона после смены топологии. */
        const val TEMP0 = 0.22
        const val ITERATIONS = 200

        /** Жёсткости сил и целевые расстояния. */
        const val K_ORBIT = 0.12
        const val K_RADIO = 0.25
        const val K_REPEL = 0.18
        const val RADIO_TARGET = 0.6
        const val MIN_DIST = 0.7

        /** Параметры успокоения раскладки малыми порциями итераций. */
        const val SETTLE_ITERATIONS = 8
        const val SETTLE_TEMP = 0.05
        const val SETTLE_EPS = 0.002
        const val SETTLE_FRAMES = 45

        const val SELF_LABEL = "вы"

        private fun vpsNode() = MapNode(MapIds.VPS, MapNode.Kind.VPS, 0.0, 0.0, "VPS")
    }
}
